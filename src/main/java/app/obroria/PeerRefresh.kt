package app.obroria

// Recoloca na fila o que falhou para o peer e as pendentes de conversas diretas com ele,
// atualiza os alertas de identidade, retenta o que não foi decifrado e reenvia a fila pendente.
suspend fun Repository.requeueForPeer(peer: String) {
    val failed = dao.failedTo(peer)
    val direct = dao.pending().filter { m ->
        val c = dao.getConversation(m.convId)
        // Skips group conversations and missing ones.
        c != null && c.kind != "group" && members(c).any { it.user_id == peer }
    }
    for (m in failed + direct) dao.requeue(m.key)
    refreshIdentityAlerts()
    retryUndecrypted(peer)
    // Reads pending again after the requeue, so requeued failed and direct messages are sent too.
    for (m in dao.pending()) prepareAndSend(m)
}
