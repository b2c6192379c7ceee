/*
 * Serializable request body pairing a push provider name with its token.
 */
package app.obroria.data

import kotlinx.serialization.Serializable

@Serializable data class PushTokenReq(val provider: String, val token: String)
