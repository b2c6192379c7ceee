/*
 * Token response decoded by kotlinx.serialization; expires_in, user and device_replaced take their
 * defaults when absent.
 */
package app.obroria.data

import kotlinx.serialization.Serializable

@Serializable
data class TokenResp(
    val access_token: String,
    val refresh_token: String,
    val expires_in: Int = 0,
    val user: UserView? = null,
    val device_replaced: Boolean = false,
)
