package app.obroria

import app.obroria.data.PasswordVerifier

/**
 * Same check as verifyPasswordLocal; both delegate to PasswordVerifier.matches.
 */
internal fun verifyVaultPassword(password: String, rec: PasswordVerifier.Record) =
    PasswordVerifier.matches(password, rec)
