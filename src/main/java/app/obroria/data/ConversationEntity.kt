package app.obroria.data

/**
 * State defaults match ConversationDto: active, empty stateBy, epoch zero.
 */
data class ConversationEntity(
    val id: String,
    val kind: String,
    val title: String,
    val membersJson: String,
    val lastTs: Long,
    val lastPreview: String,
    val unread: Int,
    val active: Boolean,
    val dstate: String = "active",
    val stateBy: String = "",
    val epoch: Int = 0
)
