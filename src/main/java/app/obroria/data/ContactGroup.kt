package app.obroria.data

import kotlinx.serialization.Serializable

/**
 * A contact group; members holds conversation ids.
 */
@Serializable
data class ContactGroup(
    val id: String = "",
    val name: String = "",
    val members: Set<String> = emptySet(),
)
