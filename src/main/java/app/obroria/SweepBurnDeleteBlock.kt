package app.obroria

import app.obroria.crypto.MediaMeta

suspend fun Repository.sweepBurnDeleteBlock(tok:String,meta:MediaMeta){
    // This runs with the token that withAuth supplies in sweepBurnBlock.
    mediaApi.delete(tok, meta.blob)
}
