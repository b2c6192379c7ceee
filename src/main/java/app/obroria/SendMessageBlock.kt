package app.obroria

import app.obroria.data.MessageEntity

suspend fun Repository.sendMessageBlock(m:MessageEntity){
    // This is the same as sendContactBlock: the entity goes straight to prepareAndSend.
    prepareAndSend(m)
}
