/*
 * Holds a user's profile and license fields, converted to and from serialized form by
 * kotlinx.serialization.
 */
package app.obroria.data

import kotlinx.serialization.Serializable

/**
 * Because the other fields have defaults, serialized input only needs id and username.
 */
@Serializable
data class UserView(
    val id: String,
    val username: String,
    val name: String = "",
    val avatar: String = "",
    val status: String = "",
    val tenant: String = "",
    val license_days: Int = 0,
    val license_expires_at: String = "",
)
