/*
 * Serializable key id with public key and signature, both as strings.
 */
package app.obroria.crypto

import kotlinx.serialization.Serializable

@Serializable
data class SignedKeyDto(val id: Int, val pub: String, val sig: String)
