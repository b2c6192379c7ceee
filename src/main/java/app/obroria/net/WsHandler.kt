package app.obroria.net

import kotlinx.serialization.json.JsonObject

/** Callbacks del ciclo de WsClient. */
interface WsHandler {
    /** Aplica un frame del servidor. */
    suspend fun onFrame(frame: JsonObject)

    /** Fin de la sesión, con el código recibido. */
    suspend fun onSessionEnded(code: String)

    fun lastSeq(): Long

    /** Token de acceso actual. */
    suspend fun accessToken(): String?

    /** Renueva el token de acceso. */
    suspend fun refreshAccess(): RefreshResult

    /**
     * Unlike the other callbacks this does not suspend, so it cannot call suspending code
     * directly.
     */
    fun onState(state: ConnState)
}
