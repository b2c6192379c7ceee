package app.obroria

/**
 * Re-send anything queued. Key sync comes first and is best-effort: a failure
 * there is ignored and the rest still runs.
 */
suspend fun Repository.resendPending() {
    try { crypto.syncKeys() } catch (e: Exception) {}
    refreshIdentityAlerts()
    // An exception from one message ends the loop, and later pending messages wait for the next
    // call.
    for (m in dao.pending()) {
        if (m.media != null && (m.mstate == "preparing" || m.mstate == "uploading")) {
            resumeMedia(m)       // interrupted encrypt/upload — resume it
        } else {
            prepareAndSend(m)    // everything else goes through prepareAndSend
        }
    }
}
