package app.obroria.data

/**
 * Fields after deleted have defaults: dstate "ok", mstate "none", burn and burnAt zero, fav false.
 */
data class MessageEntity(
    val key: String,
    val serverId: String?,
    val convId: String,
    val senderId: String,
    val cid: String,
    val body: String,
    val replyTo: String?,
    val ts: Long,
    val mine: Boolean,
    val status: String,
    val deleted: Boolean,
    val wire: String? = null,
    val dstate: String = "ok",
    val media: String? = null,
    val burn: Int = 0,
    val burnAt: Long = 0,
    val mstate: String = "none",
    val card: String? = null,
    val fav: Boolean = false,
)
