package app.obroria

import app.obroria.data.PasswordVerifier

suspend fun setupChangePasswordBlock(newPassword:String):PasswordVerifier.Record{
    // Nothing is stored here; the caller must keep the returned record.
    return PasswordVerifier.create(newPassword)
}
