package app.obroria.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * State defaults match ConversationDto: active, empty stateBy, epoch zero.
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
)
