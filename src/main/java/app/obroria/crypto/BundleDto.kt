/*
 * A serializable key bundle for a user device, holding an identity key, signed and Kyber prekeys,
 * and an optional one-time key.
 */
package app.obroria.crypto

import kotlinx.serialization.Serializable

@Serializable
data class BundleDto(
    val user_id: String,
    val device_id: Int = 1,
    val registration_id: Int,
    val identity_key: String,
    val signed_prekey: SignedKeyDto,
    val kyber_prekey: SignedKeyDto,
    val one_time: OneTimeDto? = null,
)
