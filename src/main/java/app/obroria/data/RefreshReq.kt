/*
 * Serializable body whose single property serializes under the key refresh_token.
 */
package app.obroria.data

import kotlinx.serialization.Serializable

@Serializable data class RefreshReq(val refresh_token: String)
