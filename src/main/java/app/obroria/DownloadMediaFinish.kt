package app.obroria

import app.obroria.crypto.MediaMeta
import java.io.File
import java.io.IOException

/**
 * Tras completar la descarga: mueve el temporal al fichero definitivo y
 * verifica, borrando lo descargado si la verificación falla.
 */
internal fun downloadMediaFinish(repository: Repository, meta: MediaMeta, part: File) {
    // On a failed rename, verification is skipped.
    if (!part.renameTo(repository.files.cipherFile(meta.blob))) {
        throw IOException("no se pudo guardar el fichero")
    }
    try {
        repository.files.verify(meta)
    } catch (e: Exception) {
        // Unverified data is not kept; the error still propagates.
        repository.files.delete(meta.blob)
        throw e
    }
}
