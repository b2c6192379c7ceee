package app.obroria

import app.obroria.data.PasswordVerifier

// Cria o selo LOCAL para a senha digitada agora.
fun createPasswordRecord(newPassword: String): PasswordVerifier.Record =
    PasswordVerifier.create(newPassword)
