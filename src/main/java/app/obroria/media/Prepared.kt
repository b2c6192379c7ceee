package app.obroria.media

import java.io.File

/**
 * Media ready to send: its file, unencrypted size, name and MIME type.
 */
class Prepared(
    val file: File,
    /** Tamaño del fichero plano (antes de cifrar). */
    val plainSize: Long,
    val w: Int,
    val h: Int,
    val name: String,
    val mime: String,
)
