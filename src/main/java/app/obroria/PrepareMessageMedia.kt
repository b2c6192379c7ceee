/*
 * Hands the message's key, the URI and file key to prepareMedia.
 */
package app.obroria

import android.net.Uri
import app.obroria.data.MessageEntity

suspend fun Repository.prepareMessageMedia(m:MessageEntity,uri: Uri,fileKey:ByteArray){
    prepareMedia(m.key, uri, fileKey)
}
