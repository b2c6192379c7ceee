package app.obroria

import app.obroria.crypto.MediaMeta

/** Comparte el blob con la conversación usando un token. */
internal suspend fun forwardAuth(repository: Repository, meta: MediaMeta, conv: String) =
    repository.withAuth { t -> repository.mediaApi.share(t, meta.blob, conv) }
