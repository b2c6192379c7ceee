package app.obroria

import app.obroria.data.MessageEntity
import java.io.File

/** Transferencia del blob con el token, informando del progreso. */
internal suspend fun downloadMediaTransfer(
    repository: Repository,
    token: String,
    blob: String,
    part: File,
    encSize: Long,
    m: MessageEntity,
) {
    // Progress is keyed by the message key and measured against encSize, the encrypted byte count.
    repository.mediaApi.download(token, blob, part, encSize) { done: Long ->
        repository.setProgress(m.key, done, encSize)
    }
}
