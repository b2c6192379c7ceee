package app.obroria

import app.obroria.data.PasswordVerifier

// Builds the password verifier record used at login.
fun loginVerifier(password: String): PasswordVerifier.Record = PasswordVerifier.create(password)
