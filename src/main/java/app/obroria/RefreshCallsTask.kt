package app.obroria

/** Dispara [refreshCalls]. */
suspend fun Repository.refreshCallsTask() { refreshCalls() }
