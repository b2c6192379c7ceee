package app.obroria

/** On (re)connect: refresh the call configuration. */
suspend fun Repository.refreshCallsOnReady() {
    // Nothing is caught here, so refreshCalls failures reach the caller.
    refreshCalls()
}
