/*
 * Asks the server to delete a media blob, silently ignoring any failure.
 */
package app.obroria

import app.obroria.crypto.MediaMeta

suspend fun Repository.deleteBurnedBlob(meta:MediaMeta){
    runCatching { withAuth { tok -> deleteBlobOnServer(tok,meta) } }
}
