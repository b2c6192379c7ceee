// Stand-in for the app's server: the WebSocket side (auth, request dispatch by type, per-user seq'd push with replay).
package app.obroria.stub

import io.javalin.websocket.WsContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** One socket request: the signed-in user, their session and the raw frame (`t`, optional `rid`, fields). */
class Req(val user: User, val session: Session, val frame: JsonObject) {
    fun str(key: String): String? = (frame[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
    fun need(key: String): String = str(key) ?: throw ApiError(400, "bad_request", "missing field $key")
}

/** A request handler returns the extra fields of its ok reply (or null for a bare ok), or throws [ApiError]. */
typealias Handler = (Req) -> JsonObject?

class Hub(private val store: Store, private val tokens: Tokens) {
    /** Socket request types → handlers. Add a chat request by putting one more entry here. */
    val handlers = HashMap<String, Handler>()
    /** Called (under the lock) right after a socket is ready and its missed frames were replayed. */
    var onReady: (User) -> Unit = {}

    private class Sock(val ctx: WsContext, val userId: String, val sid: String)
    private val socks = HashMap<String, Sock>() // by socket session id; only authenticated sockets

    fun onMessage(ctx: WsContext, text: String) = synchronized(store.lock) {
        val frame = try { StubJson.parseToJsonElement(text).jsonObject } catch (e: Exception) { return@synchronized }
        val t = (frame["t"] as? JsonPrimitive)?.content
        val sock = socks[ctx.sessionId()]
        if (sock == null) { auth(ctx, t, frame); return@synchronized }
        val user = store.usersById[sock.userId]
        val session = user?.session
        if (user == null || session == null || !valid(user, sock.sid)) { reject(ctx); return@synchronized }
        val rid = (frame["rid"] as? JsonPrimitive)?.content
        try {
            val handler = handlers[t] ?: throw ApiError(400, "bad_request", "unknown request type $t")
            val extra = handler(Req(user, session, frame))
            if (rid != null) send(ctx, buildJsonObject {
                put("t", "ok"); put("rid", rid); extra?.forEach { (k, v) -> put(k, v) }
            })
        } catch (e: ApiError) {
            // Frames sent without a rid (fire-and-forget) get no reply, not even an error.
            if (rid != null) send(ctx, buildJsonObject {
                put("t", "err"); put("rid", rid); put("code", e.code); put("message", e.message ?: e.code)
            })
        }
    }

    fun onClose(ctx: WsContext) = synchronized(store.lock) { socks.remove(ctx.sessionId()); Unit }

    private fun auth(ctx: WsContext, t: String?, frame: JsonObject) {
        val token = (frame["token"] as? JsonPrimitive)?.content
        val claims = if (t == "auth" && token != null) tokens.verify(token) else null
        val user = claims?.let { store.usersById[it.sub] }
        if (claims == null || user == null || !valid(user, claims.sid)) { reject(ctx); return }
        val lastSeq = (frame["last_seq"] as? JsonPrimitive)?.longOrNull ?: 0L
        // A client ahead of us (this in-memory server restarted) must still see later frames as new.
        if (lastSeq > user.seq) user.seq = lastSeq
        // One device per user, so whatever it has already seen can go.
        user.outbox.removeIf { seqOf(it) <= lastSeq }
        socks[ctx.sessionId()] = Sock(ctx, user.id, claims.sid)
        send(ctx, buildJsonObject { put("t", "ready") })
        for (f in user.outbox) send(ctx, f)
        onReady(user)
    }

    private fun valid(user: User, sid: String) =
        user.session?.id == sid && !user.blocked && !user.tenant.expired()

    private fun reject(ctx: WsContext) {
        socks.remove(ctx.sessionId())
        send(ctx, buildJsonObject { put("t", "err"); put("code", "unauthorized"); put("message", "unauthorized") })
        try { ctx.closeSession(4401, "unauthorized") } catch (_: Exception) {}
    }

    /**
     * Pushes [frame] to the user's live socket. A durable frame first gets the user's next `seq` and is stored,
     * so a device that was offline gets it on its next auth (after its `last_seq`). Returns the seq, or null.
     * Must be called under the lock.
     */
    fun push(user: User, frame: JsonObject, durable: Boolean = true): Long? {
        var out = frame
        var seq: Long? = null
        if (durable) {
            seq = ++user.seq
            out = JsonObject(frame + ("seq" to JsonPrimitive(seq)))
            user.outbox.add(out)
        }
        for (s in socks.values) if (s.userId == user.id && valid(user, s.sid)) send(s.ctx, out)
        return seq
    }

    fun online(user: User): Boolean = socks.values.any { it.userId == user.id && valid(user, it.sid) }

    /**
     * Closes the sockets of one session of [user]: an err frame with [code] (replaced, session_ended,
     * unauthorized), then a close ([closeCode]). Must be called under the lock.
     */
    fun endSession(user: User, sid: String, code: String, closeCode: Int) {
        val gone = socks.entries.filter { it.value.userId == user.id && it.value.sid == sid }
        for ((key, s) in gone) {
            socks.remove(key)
            send(s.ctx, buildJsonObject { put("t", "err"); put("code", code); put("message", code) })
            try { s.ctx.closeSession(closeCode, code) } catch (_: Exception) {}
        }
    }

    fun closeAll() = synchronized(store.lock) {
        for (s in socks.values.toList()) try { s.ctx.closeSession(1001, "shutdown") } catch (_: Exception) {}
        socks.clear()
    }

    private fun send(ctx: WsContext, frame: JsonObject) {
        try { ctx.send(frame.toString()) } catch (_: Exception) {}
    }

    companion object {
        fun seqOf(f: JsonObject): Long = (f["seq"] as? JsonPrimitive)?.longOrNull ?: 0L
        fun fields(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.filter { it.second != null }.associate { (k, v) ->
            k to when (v) {
                is JsonElement -> v
                is Boolean -> JsonPrimitive(v)
                is Number -> JsonPrimitive(v)
                else -> JsonPrimitive(v.toString())
            }
        })
    }
}
