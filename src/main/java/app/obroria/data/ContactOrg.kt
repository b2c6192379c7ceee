package app.obroria.data

import kotlinx.serialization.Serializable

/**
 * Local contact organisation, stored as JSON in Prefs: nicks by peer, blocked peers and contact
 * groups. Every field has a default, so ContactOrg() is the empty state.
 */
@Serializable
data class ContactOrg(
    val nicks: Map<String, String> = emptyMap(),
    val blocked: Set<String> = emptySet(),
    val groups: List<ContactGroup> = emptyList(),
)
