package app.obroria

import app.obroria.data.PasswordVerifier

/**
 * Same check as verifyVaultPassword; both delegate to PasswordVerifier.matches.
 */
private fun verifyPasswordLocal(password: String, rec: PasswordVerifier.Record) =
    PasswordVerifier.matches(password, rec)
