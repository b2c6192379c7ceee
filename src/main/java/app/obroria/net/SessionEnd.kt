package app.obroria.net

/** Motivo por el que terminó una sesión del WebSocket. */
sealed interface SessionEnd {
    /** El servidor rechazó la sesión con [code] (replaced, session_ended, unauthorized). */
    data class Rejected(val code: String) : SessionEnd

    /** Cierre o fallo del zócalo: reintentar tras el backoff. */
    data object Retry : SessionEnd
}
