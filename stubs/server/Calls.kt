// Stand-in for the app's server: 1-to-1 call signalling (call.start/accept/reject/end/signal) and the call log (calls).
package app.obroria.stub

import java.util.UUID
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Pushed frames: `call.incoming {call, conv, from, media, ice}` (live, and sent again when the callee's socket
 * becomes ready while the call still rings), `call.accepted {call}` and `call.signal {call, from, data}` (live
 * only), `call.ended {call, reason, seq}` (stored and replayed like any durable frame). Reasons: rejected,
 * missed (nobody answered within the ring timeout), cancelled (caller gave up while ringing), hangup.
 */
class Calls(
    private val store: Store,
    private val hub: Hub,
    private val timer: ScheduledExecutorService,
    private val ringTimeoutSeconds: Long,
) {
    fun register(handlers: MutableMap<String, Handler>) {
        handlers["call.start"] = ::start
        handlers["call.accept"] = ::accept
        handlers["call.reject"] = ::reject
        handlers["call.end"] = ::end
        handlers["call.signal"] = ::signal
        handlers["calls"] = ::list
    }

    private fun start(r: Req): JsonObject {
        val conv = store.conversations[r.need("conv")] ?: throw ApiError(404, "not_found", "no such conversation")
        if (r.user.id !in conv.members) throw ApiError(403, "forbidden", "not a member")
        val calleeId = conv.members.singleOrNull { it != r.user.id }
        if (conv.members.size != 2 || calleeId == null) throw ApiError(400, "bad_request", "calls are 1-to-1")
        val callee = store.usersById[calleeId] ?: throw ApiError(404, "not_found", "no such user")
        if (busy(r.user.id) || busy(callee.id)) throw ApiError(409, "busy", "busy")
        val media = if (r.str("media") == "video") "video" else "audio"
        val call = CallRecord(UUID.randomUUID().toString(), conv.id, r.user.id, callee.id, media, System.currentTimeMillis())
        store.calls.add(call)
        hub.push(callee, incoming(call), durable = false)
        timer.schedule({
            synchronized(store.lock) { if (call.active && !call.answered) finish(call, null, "missed") }
        }, ringTimeoutSeconds * 1000, TimeUnit.MILLISECONDS)
        return buildJsonObject { put("call", call.id); put("ice", ice()) }
    }

    private fun accept(r: Req): JsonObject? {
        val call = find(r)
        if (r.user.id != call.callee || call.answered) throw ApiError(403, "forbidden", "not ringing for you")
        call.answered = true
        call.answeredAt = System.currentTimeMillis()
        store.usersById[call.caller]?.let { hub.push(it, Hub.fields("t" to "call.accepted", "call" to call.id), durable = false) }
        return null
    }

    private fun reject(r: Req): JsonObject? {
        val call = find(r)
        // A reject from the caller, or after answering, is just an end.
        finish(call, r.user.id, if (r.user.id == call.callee && !call.answered) "rejected" else endReason(call))
        return null
    }

    private fun end(r: Req): JsonObject? {
        val call = find(r)
        finish(call, r.user.id, endReason(call))
        return null
    }

    private fun signal(r: Req): JsonObject? {
        val call = find(r)
        val data = r.frame["data"] as? JsonObject ?: throw ApiError(400, "bad_request", "missing field data")
        val other = if (r.user.id == call.caller) call.callee else call.caller
        store.usersById[other]?.let {
            hub.push(it, Hub.fields("t" to "call.signal", "call" to call.id, "from" to r.user.id, "data" to data), durable = false)
        }
        return null
    }

    /** Re-rings a callee whose socket came (back) while a call to them is still ringing. */
    fun onReady(user: User) {
        for (c in store.calls) if (c.active && !c.answered && c.callee == user.id) hub.push(user, incoming(c), durable = false)
    }

    private fun endReason(call: CallRecord) = if (call.answered) "hangup" else "cancelled"

    /** An active call of this request (`call` field) in which the user takes part. */
    private fun find(r: Req): CallRecord {
        val id = r.need("call")
        val call = store.calls.lastOrNull { it.id == id } ?: throw ApiError(404, "not_found", "no such call")
        if (r.user.id != call.caller && r.user.id != call.callee) throw ApiError(403, "forbidden", "not your call")
        if (!call.active) throw ApiError(404, "not_found", "call already ended")
        return call
    }

    /** Ends the call and tells every party except [by]. Under the lock. */
    private fun finish(call: CallRecord, by: String?, reason: String) {
        call.endedAt = System.currentTimeMillis()
        call.endReason = reason
        for (uid in listOf(call.caller, call.callee)) if (uid != by) store.usersById[uid]?.let {
            hub.push(it, Hub.fields("t" to "call.ended", "call" to call.id, "reason" to reason))
        }
    }

    private fun busy(userId: String) = store.calls.any { it.active && (it.caller == userId || it.callee == userId) }

    private fun incoming(c: CallRecord) = Hub.fields(
        "t" to "call.incoming", "call" to c.id, "conv" to c.conv, "from" to c.caller, "media" to c.media, "ice" to ice(),
    )

    private fun ice() = JsonArray(store.ice)

    /** `calls` → `{calls: [...]}`: the stored calls the user took part in, newest first; a field not known yet is null. */
    private fun list(r: Req): JsonObject = buildJsonObject {
        put("calls", buildJsonArray {
            for (c in store.calls.asReversed()) if (r.user.id == c.caller || r.user.id == c.callee) add(buildJsonObject {
                put("id", c.id); put("conv", c.conv); put("caller", c.caller); put("callee", c.callee); put("media", c.media)
                put("started_at", c.startedAt); put("answered", c.answered); put("ended_at", c.endedAt); put("end_reason", c.endReason)
            })
        })
    }

    /** The call log, oldest first. Under the lock. */
    fun log(): JsonArray = buildJsonArray {
        for (c in store.calls) add(Hub.fields(
            "id" to c.id, "conv" to c.conv, "caller" to c.caller, "callee" to c.callee, "media" to c.media,
            "started_at" to c.startedAt, "answered" to c.answered, "answered_at" to c.answeredAt,
            "ended_at" to c.endedAt, "end_reason" to c.endReason,
        ))
    }
}
