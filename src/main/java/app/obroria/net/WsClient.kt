package app.obroria.net

import android.util.Log
import app.obroria.data.appJson
import app.obroria.data.str
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** Campos de un objeto JSON a partir de pares; omite los pares con valor null. */
fun fieldsOf(vararg pairs: Pair<String, Any?>): Map<String, JsonElement> =
    pairs.filter { it.second != null }.associate { (k, v) ->
        k to when (v) {
            is Boolean -> JsonPrimitive(v)
            is Number -> JsonPrimitive(v)
            is List<*> -> JsonArray(v.map { JsonPrimitive(it.toString()) })
            else -> JsonPrimitive(v.toString())
        }
    }

/**
 * Mantiene una conexión WebSocket persistente, con reconexión automática con
 * backoff, y una bandeja de correlación por `rid` para que `request()` se
 * comporte como un RPC de petición/respuesta.
 */
class WsClient(
    private val url: String,
    private val client: OkHttpClient,
    private val scope: CoroutineScope,
    private val handler: WsHandler,
) {
    @Volatile
    private var current: WebSocket? = null
    @Volatile
    private var ready = false

    private var job: Job? = null
    private var consumer: Job? = null
    private var ridCounter = 0L
    private val wake = Channel<Unit>(Channel.CONFLATED)
    // Tramas push (y respuestas sin petición pendiente) en una cola sin límite,
    // consumidas SECUENCIALMENTE. El lector del WebSocket nunca bloquea en la cola.
    private val frames = Channel<JsonObject>(Channel.UNLIMITED)
    private val pending = ConcurrentHashMap<String, CompletableDeferred<JsonObject>>()

    /** Arranca el bucle de conexión persistente si aún no está en marcha. */
    fun start() {
        if (job?.isActive == true) return
        job = scope.launch { loop() }
        // The consumer is started separately and stop() never cancels it, so queued frames are
        // still handled after a stop.
        if (consumer?.isActive != true) consumer = scope.launch {
            for (f in frames) {
                try {
                    handler.onFrame(f)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Un fallo al procesar una trama no debe matar el único consumidor.
                    Log.e("ObroriaNet", "error procesando trama: ${e.javaClass.simpleName}: ${e.message}")
                }
            }
        }
    }

    /** Cierra la conexión y detiene las reconexiones. */
    fun stop() {
        job?.cancel(); job = null
        current?.close(1000, "bye"); current = null
        ready = false
        failPending()
        handler.onState(ConnState.Disconnected)
    }

    /** Reconecta de inmediato, sin esperar al backoff. */
    fun reconnectNow() { start(); wake.trySend(Unit) }

    val isRunning: Boolean get() = job?.isActive == true
    val isReady: Boolean get() = ready

    /** Envío sin respuesta; no añade el correlador `rid`. Falso si no hay sesión lista. */
    fun send(frame: JsonObject): Boolean {
        if (!ready) return false
        return current?.send(frame.toString()) ?: false
    }

    /** Petición/respuesta correlacionada por `rid`. Lanza si se despacha offline o expira. */
    suspend fun request(type: String, fields: Map<String, JsonElement> = emptyMap()): JsonObject {
        if (!ready) throw IllegalStateException("offline")
        // The counter is shared by concurrent callers, so rids come out as r1, r2 and so on, with
        // no repeats.
        val rid = synchronized(this) { "r${++ridCounter}" }
        val frame = buildJsonObject {
            put("t", type); put("rid", rid); for ((k, v) in fields) put(k, v)
        }
        val d = CompletableDeferred<JsonObject>()
        // The deferred is registered before sending so a very fast reply still finds it. The
        // finally below removes it on reply, timeout or failed send.
        pending[rid] = d
        try {
            val ws = current ?: throw IllegalStateException("offline")
            if (!ws.send(frame.toString())) throw IllegalStateException("offline")
            return withTimeout(10_000) { d.await() } // JsonObject con "t" (ok/err) y "rid"
        } finally { pending.remove(rid) }
    }

    private fun failPending() {
        for (d in pending.values) d.cancel(CancellationException("offline"))
        pending.clear()
    }

    private suspend fun loop() {
        var attempt = 0
        while (scope.isActive) {
            try {
                val token = handler.accessToken()
                if (token == null) {
                    Log.w("ObroriaNet", "sin token de acceso; reintento")
                    handler.onState(ConnState.Disconnected)
                    val wait = Backoff.delayMs(attempt++)
                    // wake is conflated, so several reconnectNow() calls during one wait collapse
                    // into a single early wake-up.
                    withTimeoutOrNull(wait) { wake.receive() }
                    continue
                }
                handler.onState(ConnState.Connecting)
                // onReady runs when ready arrives and sets attempt back to 0. A session that got
                // online restarts backoff from the smallest delay, while repeated failures keep
                // growing it.
                val end = session(token) { attempt = 0 }
                // ready is cleared before pending requests are failed, so a request() arriving in
                // between throws offline instead of registering a rid that will never be answered.
                ready = false
                failPending()
                handler.onState(ConnState.Disconnected)
                Log.i("ObroriaNet", "sesión terminada: $end")
                when (end) {
                    is SessionEnd.Rejected -> {
                        if (end.code == "unauthorized") {
                            // Token caducado o revocado: refrescar y reintentar de
                            // inmediato; ante un fallo de red, esperar el backoff;
                            // si el refresh falla de forma definitiva, la sesión termina.
                            when (handler.refreshAccess()) {
                                // A successful refresh reconnects at once without a backoff wait
                                // and without resetting attempt.
                                RefreshResult.Ok -> continue
                                RefreshResult.Network -> {
                                    val wait = Backoff.delayMs(attempt++)
                                    withTimeoutOrNull(wait) { wake.receive() }
                                    continue
                                }
                                RefreshResult.Fatal -> { handler.onSessionEnded(end.code); return }
                            }
                        }
                        // Codes other than unauthorized, such as replaced or session_ended, stop
                        // the loop for good with no refresh.
                        handler.onSessionEnded(end.code); return
                    }
                    SessionEnd.Retry -> { val wait = Backoff.delayMs(attempt++); withTimeoutOrNull(wait) { wake.receive() } }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("ObroriaNet", "fallo en el bucle de conexión: ${e.javaClass.simpleName}: ${e.message}")
                ready = false
                failPending()
                handler.onState(ConnState.Disconnected)
                val wait = Backoff.delayMs(attempt++)
                withTimeoutOrNull(wait) { wake.receive() }
            }
        }
    }

    /** Abre un zócalo, autentica y sirve tramas hasta que cierra. Devuelve el motivo del cierre. */
    private suspend fun session(token: String, onReady: () -> Unit): SessionEnd {
        val done = CompletableDeferred<SessionEnd>()
        val req = Request.Builder().url(url).build()
        val listener = object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                ws.send(buildJsonObject {
                    put("t", "auth"); put("token", token); put("last_seq", handler.lastSeq())
                }.toString())
            }
            override fun onMessage(ws: WebSocket, text: String) {
                // Text that is not a JSON object is dropped without a log.
                val frame = try { appJson.parseToJsonElement(text).jsonObject } catch (e: Exception) { return }
                val t = frame.str("t")
                // t=err con code=replaced / session_ended / unauthorized termina la sesión.
                if (t == "ready") { ready = true; onReady(); handler.onState(ConnState.Online) }
                if (t == "err") {
                    val code = frame.str("code")
                    if (code != null && (code == "replaced" || code == "session_ended" || code == "unauthorized")) {
                        // Rejection frames return before rid dispatch, so a waiting request is not
                        // completed with them. failPending in loop() cancels it instead.
                        done.complete(SessionEnd.Rejected(code)); return
                    }
                }
                // Despacho de petición/respuesta por rid.
                val rid = frame.str("rid")
                if (rid != null && (t == "ok" || t == "err")) {
                    // A matched reply never reaches frames. A reply whose request already timed
                    // out has no entry here and goes to handler.onFrame.
                    val p = pending[rid]; if (p != null) { p.complete(frame); return }
                }
                frames.trySend(frame)
            }
            override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                // 4401: el servidor rechaza la autorización de la sesión.
                ws.close(1000, null)
                // The first of onClosing, onClosed or onFailure to run decides the result, because
                // later complete() calls on the same deferred have no effect. Close code 4401 is
                // handled the same way as an err frame with code unauthorized.
                done.complete(if (code == 4401) SessionEnd.Rejected("unauthorized") else SessionEnd.Retry)
            }
            override fun onClosed(ws: WebSocket, code: Int, reason: String) { done.complete(SessionEnd.Retry) }
            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                Log.w("ObroriaNet", "ws fallo: ${t.javaClass.simpleName}: ${t.message} http=${response?.code}")
                done.complete(SessionEnd.Retry)
            }
        }
        val ws = client.newWebSocket(req, listener)
        current = ws
        try {
            return done.await()
        } finally {
            ws.cancel()
            // This only clears current if it still points at this socket, so a socket opened later
            // is never cleared by an older session.
            if (current === ws) current = null
        }
    }
}
