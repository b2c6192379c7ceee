package app.obroria

import app.obroria.crypto.BundleDto
import app.obroria.data.Api

/** Obtiene un bundle del servicio. */
private suspend fun keyServerFetchBundle(
    api: Api,
    token: String,
    userId: String,
    peek: Boolean,
): BundleDto = api.fetchBundle(token, userId, peek)
