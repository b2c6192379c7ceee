package app.obroria

import app.obroria.crypto.KeyCountDto
import app.obroria.data.Api

/** Consulta el recuento de claves en el servicio. */
private suspend fun keyServerCount(api: Api, token: String): KeyCountDto = api.keyCount(token)
