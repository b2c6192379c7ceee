package app.obroria

import app.obroria.data.MessageEntity

suspend fun Repository.sendContactBlock(m:MessageEntity){
    // Contacts use the same prepareAndSend path as plain text messages.
    prepareAndSend(m)
}
