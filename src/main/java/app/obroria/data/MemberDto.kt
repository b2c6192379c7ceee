/*
 * Serializable member record; a missing name decodes as empty and a missing role as "member".
 */
package app.obroria.data

import kotlinx.serialization.Serializable

@Serializable
data class MemberDto(
    val user_id: String,
    val username: String,
    val name: String = "",
    val role: String = "member",
)
