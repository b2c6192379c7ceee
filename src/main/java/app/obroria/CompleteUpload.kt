package app.obroria

import app.obroria.crypto.MediaMeta

import java.io.File

/** Consulta el estado del blob y, si no está listo, lo sube. */
internal suspend fun Repository.completeUpload(
    meta: MediaMeta,
    file: File,
    key: String,
    encSize: Long
) {
    // Asks for status first so a blob already reported ready is never uploaded again.
    val st = withAuth { token -> mediaApi.status(token, meta.blob) }
    if (!st.ready) {
        withAuth { token -> uploadBlob(token, meta, file, st, key, encSize) }
    }
}
