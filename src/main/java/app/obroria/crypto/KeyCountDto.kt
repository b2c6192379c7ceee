/*
 * Serializable key-count reply; each field takes its default when absent.
 */
package app.obroria.crypto

import kotlinx.serialization.Serializable

@Serializable data class KeyCountDto(
    val count: Int = 0, val registered: Boolean = false, val identity_key: String? = null
)
