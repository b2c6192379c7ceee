package app.obroria.crypto

import kotlinx.serialization.Serializable

/**
 * Prekey de un solo uso: id y clave pública en Base64. Los nombres de las propiedades son las
 * claves serializadas.
 */
@Serializable
data class OneTimeDto(val id: Int, val pub: String)
