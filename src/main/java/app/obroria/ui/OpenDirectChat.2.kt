package app.obroria.ui

/**
 * Any failure, including cancellation, is caught and dropped. The caller gets no result.
 */
private suspend fun openDirectChat(model: MainViewModel, user: String) {
    runCatching { model.openDirect(user) }
}
