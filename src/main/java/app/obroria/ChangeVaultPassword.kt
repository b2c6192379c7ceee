package app.obroria

import app.obroria.data.PasswordVerifier

/** Genera el nuevo verificador de la contraseña. */
internal suspend fun changeVaultPassword(new: String): PasswordVerifier.Record =
    PasswordVerifier.create(new)
