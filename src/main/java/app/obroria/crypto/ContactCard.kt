package app.obroria.crypto

import kotlinx.serialization.Serializable

/**
 * Tarjeta de contacto con información pública: el username y un nombre
 * opcional. No contiene claves ni identidad criptográfica.
 */
@Serializable
data class ContactCard(
    val username: String = "",
    val name: String = "",
)
