package app.obroria

import app.obroria.crypto.MediaMeta
import app.obroria.data.BlobInfo
import java.io.File
import kotlin.jvm.internal.Ref

suspend fun Repository.uploadAndSendBlock(tok:String,meta:Ref.ObjectRef<MediaMeta>,file:File,st:BlobInfo,key:String,encSize:Long){
    // The upload starts at st.offset, and each callback reports done against encSize.
    mediaApi.upload(tok, meta.element.blob, file, st.offset) { done -> setProgress(key, done, encSize) }
}
