package app.obroria

/** Título legível da conversa de uma chamada. */
suspend fun Repository.callTitle(convId: String): String {
        val c = dao.getConversation(convId)
        // A missing conversation or a null title both fall back to the unknown-caller string.
        return if (c != null) title(c) ?: context.getString(R.string.call_incoming_unknown)
        else context.getString(R.string.call_incoming_unknown)
    }
