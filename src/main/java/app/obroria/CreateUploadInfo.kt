/*
 * Creates an authenticated media blob for a message's conversation, returning its upload info.
 */
package app.obroria

import app.obroria.data.BlobInfo
import app.obroria.data.MessageEntity

internal suspend fun Repository.createUploadInfo(m: MessageEntity, encSize: Long, ttl: Long): BlobInfo =
    withAuth { token -> mediaApi.create(token, m.convId, encSize, ttl) }
