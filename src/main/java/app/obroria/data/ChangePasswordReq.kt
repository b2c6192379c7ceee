/*
 * Serializable password-change body whose property names become its JSON keys.
 */
package app.obroria.data

import kotlinx.serialization.Serializable

@Serializable data class ChangePasswordReq(val current_password: String, val new_password: String)
