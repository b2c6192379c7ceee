package app.obroria

import app.obroria.data.ConversationEntity

/** Las conversaciones no ocultas. */
internal fun conversationsFilter(
    list: List<ConversationEntity>,
    h: Set<String>,
): List<ConversationEntity> =
    if (h.isEmpty()) list else list.filter { it.id !in h }
