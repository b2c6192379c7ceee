package app.obroria

import app.obroria.data.MessageEntity

/** Retries by uploading and sending the stored message by its key. */
suspend fun Repository.retryUpload(m: MessageEntity) {
    // Only m.key is used; the other fields of m are ignored here.
    uploadAndSend(m.key)
}
