package app.obroria

import app.obroria.crypto.UploadDto
import app.obroria.data.Api

/** Sube las claves al servicio. */
private suspend fun keyServerUpload(api: Api, token: String, dto: UploadDto) {
    // Errors from putKeys propagate; nothing is returned on success.
    api.putKeys(token, dto)
}
