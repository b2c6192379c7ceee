package app.obroria

import app.obroria.data.MessageEntity
import kotlinx.coroutines.delay

// Resends only if the message is still pending once the backoff delay has passed.
suspend fun Repository.retryLater(delays:LongArray,n:Int,m:MessageEntity) {
    // n counts attempts from 1: n=1 waits delays[0], and n outside 1..delays.size throws.
    delay(delays[n-1])
    // The message is read again because its status may have changed during the delay.
    val cur = dao.byKey(m.key)
    if (cur != null && cur.status == "sending") prepareAndSend(cur)
}
