// Stand-in for the app's server: REST (auth, me, devices, keys), the socket at /v1/ws, and a loopback /admin.
package app.obroria.stub

import io.javalin.Javalin
import io.javalin.http.Context
import java.io.File
import java.net.InetAddress
import java.time.Duration
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Socket protocol at `ws://127.0.0.1:PORT/v1/ws` (the app's Repository opens the server URL + `/v1/ws`). First frame `{"t":"auth","token","last_seq"}` → `{"t":"ready"}` followed by every stored
 * frame with seq > last_seq, or `{"t":"err","code":"unauthorized"}` and close 4401. Requests `{"t":type,"rid",…}`
 * → `{"t":"ok","rid",…}` / `{"t":"err","rid","code","message"}`.
 *
 * Pushed frames (shapes chosen here; the app's Repository reads `t`, `seq`, and acts on `wipe`):
 *  - `{"t":"relay","seq","conv","from","cid","body","ts"}` for a `relay` request `{conv,to,cid,body}` to user `to`;
 *  - `{"t":"wipe","seq","device"}` for a remote wipe sent through /admin;
 *  - conversation and message frames (`conv`, `msg`, `msg.deleted`), see [Chats];
 *  - call frames, see [Calls];
 *  - `{"t":"err","code":"replaced"|"session_ended"|"unauthorized"}` then a close, when the session ends.
 *
 * Encrypted media blobs are REST only (`/v1/blobs`), see [Blobs].
 */
class StubServer(
    port: Int,
    private val seedFile: File,
    accessTtlSeconds: Long = 300,
    private val ringTimeoutSeconds: Long = 45,
    private val maxFailures: Int = 5,
    private val lockoutSeconds: Long = 60,
) {
    private val requestedPort = port
    val store = Store.load(seedFile)
    val tokens = Tokens(accessTtlSeconds)
    val hub = Hub(store, tokens)
    private val timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "stub-timer").apply { isDaemon = true } }
    val calls = Calls(store, hub, timer, ringTimeoutSeconds)
    val chats = Chats(store, hub)
    val blobs = Blobs(store) { authed(it).first }
    private var app: Javalin? = null

    /** The bound port once started (the real one when constructed with 0). */
    val port: Int get() = app?.port() ?: requestedPort

    init {
        hub.handlers["relay"] = ::relay
        hub.handlers["update"] = { store.update }
        calls.register(hub.handlers)
        chats.register(hub.handlers)
        hub.onReady = calls::onReady
    }

    fun start(): StubServer {
        val a = Javalin.create { cfg ->
            cfg.showJavalinBanner = false
            cfg.jetty.modifyWebSocketServletFactory { it.idleTimeout = Duration.ofMinutes(10) }
        }
        routes(a)
        a.start("127.0.0.1", requestedPort)
        app = a
        return this
    }

    fun stop() {
        hub.closeAll()
        app?.stop()
        app = null
        timer.shutdownNow()
        blobs.close()
    }

    private fun routes(a: Javalin) {
        a.exception(ApiError::class.java) { e, ctx ->
            if (e.retryAfter > 0) ctx.header("Retry-After", e.retryAfter.toString())
            ctx.status(e.status).contentType("application/json")
                .result(StubJson.encodeToString(ErrorBody.serializer(), ErrorBody(e.code, e.message ?: e.code)))
        }
        a.exception(Exception::class.java) { e, ctx ->
            ctx.status(500).contentType("application/json")
                .result(StubJson.encodeToString(ErrorBody.serializer(), ErrorBody("server_error", e.toString())))
        }

        a.post("/v1/auth/login") { ctx -> login(ctx) }
        a.post("/v1/auth/refresh") { ctx -> refresh(ctx) }
        a.post("/v1/auth/check-password") { ctx ->
            val req = body(ctx, PasswordReq.serializer())
            val (user, _) = authed(ctx)
            checkPassword(user, req.password)
            ok(ctx)
        }
        a.post("/v1/auth/change-password") { ctx ->
            val req = body(ctx, ChangePasswordReq.serializer())
            val (user, _) = authed(ctx)
            checkPassword(user, req.current_password)
            if (!Passwords.strong(req.new_password)) throw ApiError(400, "weak_password", "at least 12 characters and 3 kinds of character")
            val hash = Passwords.hash(req.new_password)
            synchronized(store.lock) { user.passwordHash = hash }
            ok(ctx)
        }
        a.post("/v1/auth/logout") { ctx ->
            val (user, session) = authed(ctx)
            synchronized(store.lock) { endSession(user, session, "session_ended") }
            ok(ctx)
        }
        a.get("/v1/me") { ctx ->
            val (user, _) = authed(ctx)
            json(ctx, StubJson.encodeToString(UserView.serializer(), user.view()))
        }
        a.post("/v1/devices/push-token") { ctx ->
            val req = body(ctx, PushTokenReq.serializer())
            val (_, session) = authed(ctx)
            synchronized(store.lock) { session.pushProvider = req.provider; session.pushToken = req.token }
            ok(ctx)
        }
        a.post("/v1/devices/wipe-ack") { ctx ->
            val (user, session) = authed(ctx)
            // The device has wiped itself: the order is done and its session is over.
            synchronized(store.lock) {
                session.wipePending = false
                user.outbox.removeIf { it.isWipe() }
                endSession(user, session, "session_ended")
            }
            ok(ctx)
        }

        a.put("/v1/keys") { ctx ->
            val up = body(ctx, UploadDto.serializer())
            val (user, _) = authed(ctx)
            synchronized(store.lock) {
                val k = user.keys
                if (up.replace || k == null) {
                    user.keys = Keys(up.registration_id, up.identity_key, up.signed_prekey, up.kyber_prekey, ArrayDeque(up.one_time.distinctBy { it.id }))
                } else {
                    k.registrationId = up.registration_id
                    k.identityKey = up.identity_key
                    k.signedPrekey = up.signed_prekey
                    k.kyberPrekey = up.kyber_prekey
                    val have = k.oneTime.map { it.id }.toHashSet()
                    for (o in up.one_time) if (have.add(o.id)) k.oneTime.addLast(o)
                }
            }
            ok(ctx)
        }
        a.get("/v1/keys/count") { ctx ->
            val (user, _) = authed(ctx)
            val dto = synchronized(store.lock) {
                val k = user.keys
                KeyCountDto(count = k?.oneTime?.size ?: 0, registered = k != null, identity_key = k?.identityKey)
            }
            json(ctx, StubJson.encodeToString(KeyCountDto.serializer(), dto))
        }
        a.get("/v1/keys/{userId}") { ctx ->
            val (user, _) = authed(ctx)
            val peek = ctx.queryParam("peek").let { it == "1" || it == "true" }
            val dto = synchronized(store.lock) {
                val peer = store.usersById[ctx.pathParam("userId")]?.takeIf { it.tenant == user.tenant }
                val k = peer?.keys ?: throw ApiError(404, "not_found", "no keys for this user")
                BundleDto(
                    user_id = peer.id, registration_id = k.registrationId, identity_key = k.identityKey,
                    signed_prekey = k.signedPrekey, kyber_prekey = k.kyberPrekey,
                    one_time = if (peek) null else k.oneTime.removeFirstOrNull(),
                )
            }
            json(ctx, StubJson.encodeToString(BundleDto.serializer(), dto))
        }

        blobs.register(a)

        a.ws("/v1/ws") { ws ->
            ws.onMessage { ctx -> hub.onMessage(ctx, ctx.message()) }
            ws.onClose { ctx -> hub.onClose(ctx) }
            ws.onError { ctx -> hub.onClose(ctx) }
        }

        // ---- admin: loopback only ----
        a.before("/admin/*") { ctx ->
            if (!InetAddress.getByName(ctx.req().remoteAddr).isLoopbackAddress) throw ApiError(403, "forbidden", "loopback only")
        }
        a.post("/admin/users/{username}/block") { ctx -> setBlocked(ctx, true) }
        a.post("/admin/users/{username}/unblock") { ctx -> setBlocked(ctx, false) }
        a.post("/admin/users/{username}/wipe") { ctx ->
            val out = synchronized(store.lock) {
                val user = store.byName(ctx.pathParam("username")) ?: throw ApiError(404, "not_found", "no such user")
                val session = user.session ?: throw ApiError(404, "not_found", "user has no device")
                session.wipePending = true
                val seq = hub.push(user, Hub.fields("t" to "wipe", "device" to session.device.identifier))
                Hub.fields("device" to session.device.identifier, "seq" to seq, "delivered" to hub.online(user))
            }
            json(ctx, out.toString())
        }
        a.get("/admin/calls") { ctx -> json(ctx, synchronized(store.lock) { calls.log() }.toString()) }
    }

    // ---- auth ----

    private fun login(ctx: Context) {
        val req = body(ctx, LoginReq.serializer())
        val user = synchronized(store.lock) { store.byName(req.username) }
        val key = "login:" + req.username.trim().lowercase()
        throttled(key)
        if (user == null || !Passwords.verify(req.password, user.passwordHash)) {
            failed(key)
            throw ApiError(401, "invalid_credentials", "wrong username or password")
        }
        synchronized(store.lock) {
            store.throttles.remove(key)
            usable(user)
            val old = user.session
            val replaced = old != null && old.device.identifier != req.device.identifier
            // Another device is told `replaced`; a stale socket of this same device just re-authenticates.
            if (old != null) endSession(user, old, if (replaced) "replaced" else "unauthorized")
            val session = Session(UUID.randomUUID().toString(), req.device, tokens.opaque())
            user.session = session
            // A stored wipe order is for the device it names, not for whichever device signs in next.
            user.outbox.removeIf { it.isWipe() && (it["device"] as? JsonPrimitive)?.content != req.device.identifier }
            session.wipePending = user.outbox.any { it.isWipe() }
            json(ctx, tokenResp(user, session, replaced))
        }
    }

    private fun refresh(ctx: Context) {
        val req = body(ctx, RefreshReq.serializer())
        synchronized(store.lock) {
            val user = store.usersById.values.firstOrNull { it.session?.refreshToken == req.refresh_token }
                ?: throw ApiError(401, "unauthorized", "unknown or used refresh token")
            usable(user)
            val session = user.session!!
            session.refreshToken = tokens.opaque() // rotation: the old one stops working
            json(ctx, tokenResp(user, session, false))
        }
    }

    private fun tokenResp(user: User, session: Session, replaced: Boolean) = StubJson.encodeToString(
        TokenResp.serializer(),
        TokenResp(tokens.access(user.id, session.id), session.refreshToken, tokens.accessTtlSeconds.toInt(), user.view(), replaced),
    )

    /** The user and session behind the request's bearer token, or the matching error. */
    private fun authed(ctx: Context): Pair<User, Session> {
        val token = ctx.header("Authorization")?.removePrefix("Bearer ")?.trim()
        val claims = token?.let { tokens.verify(it) } ?: throw ApiError(401, "unauthorized", "missing, bad or expired token")
        synchronized(store.lock) {
            val user = store.usersById[claims.sub]
            val session = user?.session
            if (user == null || session == null || session.id != claims.sid) throw ApiError(401, "unauthorized", "session ended")
            usable(user)
            return user to session
        }
    }

    /** Blocked accounts and expired licences are refused; nothing lets them pass. */
    private fun usable(user: User) {
        if (user.blocked) throw ApiError(403, "account_blocked", "account blocked")
        if (user.tenant.expired()) throw ApiError(403, "license_expired", "licence expired on ${user.tenant.licenseExpiresAt}")
    }

    /**
     * A wrong password of a signed-in user is 403 `invalid_credentials` (not 401, which the app reads as an
     * expired token); repeated failures are rate limited like logins.
     */
    private fun checkPassword(user: User, password: String) {
        val key = "password:" + user.id
        throttled(key)
        val hash = synchronized(store.lock) { user.passwordHash }
        if (!Passwords.verify(password, hash)) {
            failed(key)
            throw ApiError(403, "invalid_credentials", "wrong password")
        }
        synchronized(store.lock) { store.throttles.remove(key) }
    }

    private fun throttled(key: String) = synchronized(store.lock) {
        val left = (store.throttles[key]?.lockedUntil ?: 0L) - System.currentTimeMillis()
        if (left > 0) throw ApiError(429, "rate_limited", "too many attempts", retryAfter = (left + 999) / 1000)
    }

    private fun failed(key: String) = synchronized(store.lock) {
        val t = store.throttles.getOrPut(key) { Throttle() }
        if (++t.failures >= maxFailures) {
            t.failures = 0
            t.lockedUntil = System.currentTimeMillis() + lockoutSeconds * 1000
        }
    }

    /** Revokes [session] (its tokens stop working) and closes its sockets with [code]. Under the lock. */
    private fun endSession(user: User, session: Session, code: String) {
        if (user.session === session) user.session = null
        hub.endSession(user, session.id, code, if (code == "unauthorized") 4401 else 4000)
    }

    private fun setBlocked(ctx: Context, blocked: Boolean) {
        synchronized(store.lock) {
            val user = store.byName(ctx.pathParam("username")) ?: throw ApiError(404, "not_found", "no such user")
            user.blocked = blocked
            // The session stays, so the app's refresh learns `account_blocked`; its socket is told unauthorized.
            if (blocked) user.session?.let { hub.endSession(user, it.id, "unauthorized", 4401) }
        }
        json(ctx, Hub.fields("username" to ctx.pathParam("username"), "blocked" to blocked).toString())
    }

    // ---- socket requests ----

    /** `relay {conv,to,cid,body}` (both members of conv) → a stored `relay` frame for user `to`; ok carries the frame's seq. */
    private fun relay(r: Req): JsonObject {
        val conv = r.need("conv"); val to = r.need("to"); val cid = r.need("cid"); val body = r.need("body")
        val peer = store.usersById[to]?.takeIf { it.tenant == r.user.tenant } ?: throw ApiError(404, "not_found", "no such user")
        // Key material only goes between members of the conversation, and not to someone who blocks the sender.
        val c = store.conversations[conv]
        if (c == null || r.user.id !in c.members || to !in c.members) throw ApiError(403, "forbidden", "not members of this conversation")
        if (r.user.id in peer.blocking) throw ApiError(403, "forbidden", "blocked")
        val seq = hub.push(peer, Hub.fields(
            "t" to "relay", "conv" to conv, "from" to r.user.id, "cid" to cid, "body" to body, "ts" to System.currentTimeMillis(),
        ))
        return buildJsonObject { put("cid", cid); put("seq", seq) }
    }

    // ---- helpers ----

    private fun <T> body(ctx: Context, s: KSerializer<T>): T = try {
        StubJson.decodeFromString(s, ctx.body())
    } catch (e: Exception) { throw ApiError(400, "bad_request", "bad request body") }

    private fun JsonObject.isWipe() = (this["t"] as? JsonPrimitive)?.content == "wipe"

    private fun json(ctx: Context, text: String) { ctx.contentType("application/json").result(text) }
    private fun ok(ctx: Context) = json(ctx, "{}")
}
