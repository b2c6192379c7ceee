package app.obroria

import app.obroria.data.MessageEntity

/** Retries by running prepare and send again for the message. */
suspend fun Repository.retryPrepareAndSend(m: MessageEntity) {
    // This is the same path resendPending takes for messages not mid-upload.
    prepareAndSend(m)
}
