package app.obroria

import app.obroria.data.PasswordVerifier

// Cria o selo LOCAL para a senha digitada agora.
// Builds the verifier record for login, setup, a password change and the vault password.
// Nothing is stored here; the caller must keep the returned record.
fun createPasswordRecord(newPassword: String): PasswordVerifier.Record =
    PasswordVerifier.create(newPassword)
