package app.obroria.crypto

import kotlinx.serialization.Serializable

/**
 * Metadatos de un adjunto cifrado: clave del fichero (Base64, 32 bytes), id del blob en el
 * servidor, tamaño en claro, dimensiones, nombre y MIME. [Payload.validMedia] los valida al
 * recibirlos.
 */
@Serializable
data class MediaMeta(
    val key: String,
    val blob: String,
    val size: Long,
    val w: Int,
    val h: Int,
    val name: String,
    val mime: String,
)
