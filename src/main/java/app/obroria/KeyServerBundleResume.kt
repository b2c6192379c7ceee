package app.obroria

import app.obroria.crypto.BundleDto

/** Reanuda la lectura del bundle. */
private suspend fun keyServerBundleResume(server: Repository.KeyServer): BundleDto? =
    server.bundle(null, false)
