/*
 * Serializable conversation payload; all fields but id and kind have defaults, so absent keys
 * decode to them.
 */
package app.obroria.data

import kotlinx.serialization.Serializable

@Serializable
data class ConversationDto(
    val id: String,
    val kind: String,
    val title: String = "",
    val created_by: String = "",
    val members: List<MemberDto> = emptyList(),
    val state: String = "active",
    val state_by: String = "",
    val epoch: Int = 0
)
