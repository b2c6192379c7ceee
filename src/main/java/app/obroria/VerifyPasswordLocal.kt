package app.obroria

import app.obroria.data.PasswordVerifier

/**
 * Same check as verifyVaultPassword; both delegate to PasswordVerifier.matches.
 */
internal fun verifyPasswordLocal(password: String, rec: PasswordVerifier.Record) =
    PasswordVerifier.matches(password, rec)
