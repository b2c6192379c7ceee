/*
 * Serializable holder for a single password string.
 */
package app.obroria.data

import kotlinx.serialization.Serializable

@Serializable data class PasswordReq(val password: String)
