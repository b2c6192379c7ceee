package app.obroria

import app.obroria.crypto.MediaMeta

suspend fun Repository.deleteBlobOnServer(tok:String,meta:MediaMeta){
    // This runs with the token that withAuth supplies in deleteBurnedBlob.
    mediaApi.delete(tok, meta.blob)
}
