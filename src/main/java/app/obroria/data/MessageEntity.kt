/*
 * Room row for the messages table, keyed by the string key. The computed mine property has no
 * backing field, so it does not become a column.
 */
package app.obroria.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The ColumnInfo defaults add SQL DEFAULT clauses to the table schema, so the database fills these
 * columns even for inserts that omit them. Booleans are stored as 0 or 1.
 */
@Entity(tableName = "messages")
data class MessageEntity(
    @PrimaryKey val key: String,
    val serverId: String?,
    val convId: String,
    val senderId: String,
    val cid: String,
    val kind: String,
    val body: String?,
    val replyTo: String?,
    val ts: Long,
    val dir: String,
    val status: String,
    val downOnly: Boolean,
    val deleted: Boolean,
    val wire: String? = null,
    val dstate: String = "ok",
    val media: String? = null,
    @ColumnInfo(defaultValue = "0") val burn: Int = 0,
    @ColumnInfo(defaultValue = "0") val burnAt: Long = 0,
    @ColumnInfo(defaultValue = "'none'") val mstate: String = "none",
    val card: String? = null,
    @ColumnInfo(defaultValue = "0") val fav: Boolean = false,
) {
    /** Read from dir ("in"/"out"), so it is not a column of its own. */
    val mine: Boolean get() = dir == "out"
}
