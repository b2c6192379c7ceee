/*
 * Uploads the file as meta.blob starting at st.offset, passing each progress value to setProgress
 * with encSize.
 */
package app.obroria

import app.obroria.crypto.MediaMeta
import app.obroria.data.BlobInfo
import java.io.File

suspend fun Repository.uploadBlob(tok:String,meta:MediaMeta,file:File,st:BlobInfo,key:String,encSize:Long){
    mediaApi.upload(tok, meta.blob, file, st.offset) { done -> setProgress(key, done, encSize) }
}
