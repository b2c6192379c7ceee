package app.obroria.ui

/**
 * Any failure, including cancellation, is caught and dropped. The caller gets no result.
 */
private suspend fun respondInviteDecline(model: MainViewModel, convId: String) {
    runCatching { model.respondInvite(convId, false) }
}
