package app.obroria

import app.obroria.data.PasswordVerifier

suspend fun unlockBlock(password:String,rec:PasswordVerifier.Record):Boolean{
    // This changes no state; the caller decides what a match unlocks.
    return PasswordVerifier.matches(password, rec)
}
