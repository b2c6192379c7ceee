/*
 * Downloads the media blob into part with a token from withAuth, reporting progress.
 */
package app.obroria

import app.obroria.crypto.MediaMeta
import app.obroria.data.MessageEntity
import java.io.File

/** Obtiene un token y descarga. */
internal suspend fun downloadMediaAuth(
    repository: Repository,
    meta: MediaMeta,
    part: File,
    encSize: Long,
    m: MessageEntity,
) {
    // Progress reports done against encSize under the message key.
    repository.withAuth { tok ->
        repository.mediaApi.download(tok, meta.blob, part, encSize) { done: Long ->
            repository.setProgress(m.key, done, encSize)
        }
    }
}
