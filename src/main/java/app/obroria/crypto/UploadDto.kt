/*
 * Serializable key-upload payload: registration id, identity key, signed and Kyber prekeys,
 * one-time keys, and a replace flag defaulting to false.
 */
package app.obroria.crypto

import kotlinx.serialization.Serializable

@Serializable
data class UploadDto(
    val registration_id: Int,
    val identity_key: String,
    val signed_prekey: SignedKeyDto,
    val kyber_prekey: SignedKeyDto,
    val one_time: List<OneTimeDto>,
    val replace: Boolean = false
)
