package app.obroria

import app.obroria.crypto.MediaMeta

import java.io.File

import kotlin.jvm.internal.Ref

/** Consulta el estado del blob y, si no está listo, lo sube. */
internal suspend fun Repository.completeUpload(
    meta: Ref.ObjectRef<MediaMeta>,
    file: File,
    key: String,
    encSize: Long
) {
    // Asks for status first so a blob already reported ready is never uploaded again.
    val st = withAuth { token -> mediaApi.status(token, meta.element.blob) }
    if (!st.ready) {
        withAuth { token -> uploadAndSendBlock(token, meta, file, st, key, encSize) }
    }
}
