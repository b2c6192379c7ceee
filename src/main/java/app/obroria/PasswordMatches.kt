package app.obroria

import app.obroria.data.PasswordVerifier

/**
 * The check of a typed password against its stored record, for the app lock and the vault;
 * it delegates to PasswordVerifier.matches.
 * This changes no state; the caller decides what a match unlocks.
 */
internal fun passwordMatches(password: String, rec: PasswordVerifier.Record) =
    PasswordVerifier.matches(password, rec)
