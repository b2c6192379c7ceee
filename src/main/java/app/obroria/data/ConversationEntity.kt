/*
 * Room row for a conversation that keeps its members as JSON text; the non-column peerId
 * re-decodes that text on each read and yields null if it fails to parse or no member matches.
 */
package app.obroria.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.builtins.ListSerializer

/**
 * lastPreview is stored under column lastPrev; dstate, stateBy and epoch carry SQL defaults equal
 * to their Kotlin ones.
 */
@Entity(tableName = "conversations")
data class ConversationEntity(
    @PrimaryKey val id: String,
    val kind: String,
    val title: String,
    val membersJson: String,
    val peerUsername: String?,
    val lastTs: Long,
    @ColumnInfo(name = "lastPrev") val lastPreview: String,
    val unread: Int,
    val active: Boolean,
    @ColumnInfo(defaultValue = "'active'") val dstate: String = "active",
    @ColumnInfo(defaultValue = "''") val stateBy: String = "",
    @ColumnInfo(defaultValue = "0") val epoch: Int = 0
) {
    /** The other member of a direct chat: the member named [peerUsername]; not a column. */
    val peerId: String?
        get() = peerUsername?.let { u ->
            runCatching { appJson.decodeFromString(ListSerializer(MemberDto.serializer()), membersJson) }
                .getOrNull()?.firstOrNull { it.username == u }?.user_id
        }
}
