package app.obroria.net

import kotlin.math.min
import kotlin.random.Random

/**
 * Backoff de reconexión: arranca en 1 s y se duplica (con jitter hasta la mitad
 * del salto) con tope 30 s.
 */
object Backoff {
    /**
     * Result lies in [capped/2, capped]. Attempt 2 gives 2000–4000 ms, and from attempt 5 on,
     * 15000–30000.
     */
    fun delayMs(attempt: Int, random: Random = Random.Default): Long {
        val capped = min(30_000L, 1_000L shl min(attempt, 5))
        val jitter = random.nextLong(capped / 2 + 1)
        return capped / 2 + jitter
    }
}
