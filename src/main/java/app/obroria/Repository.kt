/*
 * Holds the signed-in session and everything built on it: tokens, the app lock, setup steps,
 * conversations, messages, media, the vault, the call log and wipes, each exposed to the UI as
 * StateFlows seeded from Prefs. Outgoing work follows one path: a message row is stored first,
 * then encrypted by the crypto manager and sent as a socket request, and the server's reply
 * replaces the row. Media adds a prepare, upload and send chain before that, and the shared
 * inFlight set stops a reconnect resend from racing it. Incoming socket frames enter through
 * SocketHandler and fan out to the same stores. Every server call that needs a token goes through
 * withAuth, and refreshMu serialises token refreshes.
 */
package app.obroria

import android.app.admin.DevicePolicyManager
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import app.obroria.crypto.FileCrypto
import app.obroria.data.MediaApi
import app.obroria.data.VaultEntity
import app.obroria.media.MediaFiles
import app.obroria.media.TooLargeException
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import androidx.room.withTransaction
import app.obroria.call.CallManager
import app.obroria.crypto.ContactCard
import app.obroria.crypto.CryptoException
import app.obroria.crypto.IdentityChangedException
import app.obroria.crypto.Incoming
import app.obroria.crypto.MediaMeta
import app.obroria.crypto.Payload
import app.obroria.crypto.SafetyNumber
import app.obroria.data.ContactGroup
import app.obroria.data.ContactOrg
import app.obroria.data.ConversationDto
import app.obroria.data.ConversationEntity
import app.obroria.data.MemberDto
import app.obroria.data.MessageEntity
import app.obroria.data.Titles
import app.obroria.data.appJson
import app.obroria.data.obj
import app.obroria.net.fieldsOf
import com.google.firebase.messaging.FirebaseMessaging
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.builtins.ListSerializer
import android.content.ComponentName
import android.content.Context
import android.os.Build
import app.obroria.crypto.CryptoEngine
import app.obroria.crypto.CryptoManager
import app.obroria.crypto.RoomBlobStore
import app.obroria.data.Api
import app.obroria.data.ApiException
import app.obroria.data.AppDatabase
import app.obroria.data.ChatDao
import app.obroria.data.DeviceInfo
import app.obroria.data.Jwt
import app.obroria.data.Prefs
import app.obroria.data.TokenResp
import app.obroria.data.long
import app.obroria.data.str
import app.obroria.net.ConnState
import app.obroria.net.RefreshResult
import app.obroria.net.WsClient
import app.obroria.net.WsHandler
import app.obroria.service.AdminReceiver
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient

/**
 * The app's centre: session, lock, setup and the link to the server, over the local database,
 * the crypto engine and the encrypted preferences. The UI reaches it through MainViewModel; the
 * `Repository.*` extensions in this package are its pieces.
 */
class Repository(app: Context) {

    /**
     * With 10 and 5, wrong attempts 1 to 4 return Wrong(9) down to Wrong(6). Attempts 5 to 9 each
     * return Throttled(30). The 10th wipes local data.
     */
    companion object {
        /** Wrong unlock attempts allowed before local data is wiped. */
        const val MAX_UNLOCK_ATTEMPTS = 10
        /** From this many wrong attempts on, each further try waits [THROTTLE_SECONDS]. */
        const val THROTTLE_AFTER = 5
        /**
         * Multiplied by 1000L in unlock, so the wait is computed as a Long in milliseconds.
         */
        const val THROTTLE_SECONDS = 30
        /** Server address setting for the host (tests, the start harness); else R.string.server_url. */
        const val SERVER_PROPERTY = "obroria.server"
    }

    val context: Context = app
    val prefs = Prefs(app)
    /**
     * The database key comes from Prefs, so prefs must be declared above this line; initializers
     * run top to bottom.
     */
    val db: AppDatabase = AppDatabase.open(app, prefs.databaseKey())
    val dao: ChatDao = db.chat()
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others, such as the burn
     * sweep loop.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * A JVM system property wins over the resource string. The same base address feeds api,
     * mediaApi and the socket URL below.
     */
    private val server = System.getProperty(SERVER_PROPERTY) ?: app.getString(R.string.server_url)
    /**
     * One client is shared by the REST api, the media api and the socket. Its 20-second ping lets
     * a dead socket be noticed.
     */
    private val http = OkHttpClient.Builder().pingInterval(20, TimeUnit.SECONDS).build()
    val api = Api(server, http)
    /**
     * The lambda reads prefs.userId on every call, so the crypto manager sees the id that login
     * stores later.
     */
    val crypto = CryptoManager(CryptoEngine(RoomBlobStore(db.cryptoDao())), RepositoryKeyServer(this)) { prefs.userId }
    val notifier = Notifier(app)
    private val ws = WsClient(server.replaceFirst("http", "ws") + "/v1/ws", http, scope, SocketHandler())

    /**
     * At process start, a logged-in user with a password record always starts Locked, whatever
     * prefs.locked says. Without a record the state is Unlocked, and without a login it is
     * LoggedOut.
     */
    private val _auth = MutableStateFlow(
        when {
            !prefs.loggedIn -> AuthState.LoggedOut
            prefs.passwordVerifier != null -> AuthState.Locked
            else -> AuthState.Unlocked
        },
    )
    val auth: StateFlow<AuthState> = _auth.asStateFlow()
    /**
     * Written only by SocketHandler.onState.
     */
    private val _conn = MutableStateFlow(ConnState.Disconnected)
    val conn: StateFlow<ConnState> = _conn.asStateFlow()
    /** A one-line reason shown once by the UI (session ended, device replaced …); null when none. */
    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice.asStateFlow()
    fun setNotice(text: String?) { _notice.value = text }
    /**
     * The stored value is the enum ordinal. Reordering SetupStep changes what saved numbers mean,
     * and an out-of-range number throws here.
     */
    private val _setup = MutableStateFlow(SetupStep.entries[prefs.setupStage])
    val setup: StateFlow<SetupStep> = _setup.asStateFlow()

    val myId: String? get() = prefs.userId
    val username: String? get() = prefs.username
    /**
     * Read from Prefs on every access, so the count survives restarts.
     */
    val failedUnlocks: Int get() = prefs.failedUnlocks
    val lockTimeoutMs: Long get() = prefs.lockTimeoutMs
    /** A local password exists, so changing it asks for the current one. */
    val needsCurrentPassword: Boolean get() = prefs.passwordVerifier != null
    val themeMode: Int get() = prefs.themeMode
    val bgStyle: Int get() = prefs.bgStyle

    private val refreshMu = Mutex()
    /**
     * Set by beginExternal. onBackground reads it and onForeground clears it.
     */
    @Volatile private var external = false
    /**
     * Epoch ms until which unlock refuses attempts. It is held only in memory, unlike the failure
     * count in Prefs, and wipeLocal resets it to 0.
     */
    @Volatile private var throttledUntil = 0L

    init {
        // When the crypto manager resets a session, the peer's messages are handed to
        // requeueForPeer in the background, and errors are dropped.
        crypto.onSessionReset = { peer -> scope.launch { runCatching { requeueForPeer(peer) } } }
        // Runs for the scope's lifetime. An exception in one sweep is caught, so the next sweep
        // still follows 5 s later.
        scope.launch { while (true) { runCatching { sweepBurns() }; delay(5_000) } }
        // A session restored from Prefs reconnects the socket and resends the push token without a
        // new login.
        if (prefs.loggedIn) { ws.start(); syncPushToken() }
    }

    // ---------- session ----------

    suspend fun login(username: String, password: String) {
        // Build.MODEL can be null on some devices, so it falls back to an empty string.
        val device = DeviceInfo(prefs.getDeviceIdentifier(), Build.MODEL ?: "", "Android ${Build.VERSION.RELEASE}", Build.VERSION.SDK_INT.toString())
        val r = api.login(username, password, device)
        // Takes the user from the login reply, else makes an extra profile call with the new
        // access token.
        val user = r.user ?: api.me(r.access_token)
        // Tokens are stored only after both calls succeed, so a failed login leaves Prefs
        // untouched up to here.
        store(r)
        prefs.userId = user.id
        prefs.username = user.username
        prefs.licenseExpires = user.license_expires_at
        // The local lock password starts out equal to the server password, so unlock works right
        // after login.
        prefs.passwordVerifier = createPasswordRecord(password)
        prefs.failedUnlocks = 0
        prefs.locked = false
        // Setup is skipped only when this same user finished it on this device. Another account
        // starts again at Password.
        val done = prefs.setupDoneFor == user.id
        setSetup(if (done) SetupStep.None else SetupStep.Password)
        if (r.device_replaced) _notice.value = "device_replaced"
        _auth.value = AuthState.Unlocked
        ws.start()
        syncPushToken()
        // Keys are synced now only for a user past setup; otherwise setupWork does it during
        // setup.
        if (done) scope.launch { runCatching { crypto.syncKeys() } }
    }

    /** The device's current push token goes to the server, unless this one was sent already. */
    private fun syncPushToken() {
        // Nothing is sent when Push reports push as disabled.
        if (!Push.enabled(context)) return
        // The token arrives on a listener callback, so the send runs in scope. force=false lets
        // sendPushToken skip a token it already sent.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { t -> scope.launch { runCatching { onPushToken(t, false) } } }
    }

    suspend fun logout() {
        // A failed server logout, for example when offline, still ends the local session.
        try { withAuth { api.logout(it) } } catch (_: Exception) {}
        endSession()
    }

    /**
     * Stops calls and the socket before Prefs is cleared, so neither can use the old tokens
     * afterwards. Database rows are kept; only wipeLocal clears them.
     */
    private fun endSession() {
        notifier.cancelAll()
        calls.hangup()
        _calls.value = emptyList()
        ws.stop()
        prefs.clearSession()
        _setup.value = SetupStep.None
        _auth.value = AuthState.LoggedOut
    }

    private fun store(r: TokenResp) {
        prefs.accessToken = r.access_token
        prefs.refreshToken = r.refresh_token
    }

    /** Runs [block] with a valid access token, refreshing it first when it has expired or is refused. */
    suspend fun <T> withAuth(block: suspend (String) -> T): T {
        // With no access token, or one that cannot be refreshed, the caller gets a 401
        // ApiException without block running.
        val token = freshToken() ?: throw ApiException(401, "unauthorized", "not logged in")
        return try {
            block(token)
        } catch (e: ApiException) {
            // Block gets at most one retry, and only after a 401 followed by a successful refresh.
            // Any other error, or a second 401, reaches the caller.
            if (e.status != 401 || refresh(token) != RefreshResult.Ok) throw e
            // Uses the token refresh stored, not the one that was refused.
            block(prefs.accessToken ?: throw e)
        }
    }

    private suspend fun freshToken(): String? {
        val token = prefs.accessToken ?: return null
        // Tokens with under 10 s left count as stale. A token expiring 5 s from now is refreshed
        // before use.
        if (Jwt.expMillis(token) > System.currentTimeMillis() + 10_000) return token
        return if (refresh(token) == RefreshResult.Ok) prefs.accessToken else null
    }

    /** One refresh at a time; [seen] is the token that was found stale, so racing callers refresh once. */
    private suspend fun refresh(seen: String?): RefreshResult = refreshMu.withLock {
        // If the stored token differs from the stale one seen, another caller already refreshed,
        // and no network call is made. A null seen with a stored token also returns Ok here.
        if (prefs.accessToken != seen && prefs.accessToken != null) return RefreshResult.Ok
        // No refresh token means no way back; the caller treats Fatal as a lost session.
        val rt = prefs.refreshToken ?: return RefreshResult.Fatal
        try {
            store(api.refresh(rt))
            RefreshResult.Ok
        } catch (e: ApiException) {
            // Status 0 means a network failure, which callers may retry. Any server status ends as
            // Fatal.
            if (e.status == 0) RefreshResult.Network else RefreshResult.Fatal
        }
    }

    /** Request/response over the socket; an `err` reply is thrown as [ApiException]. */
    suspend fun request(type: String, fields: Map<String, JsonElement> = emptyMap()): JsonObject {
        // An offline socket throws IllegalStateException. It becomes status 0 with code "network",
        // the only code that prepareAndSendOnce retries.
        val r = try { ws.request(type, fields) } catch (e: IllegalStateException) {
            throw ApiException(0, "network", e.message ?: "offline")
        }
        // Every server "err" reply becomes status 400, so withAuth never refreshes on it.
        if (r.str("t") == "err") throw ApiException(400, r.str("code") ?: "error", r.str("message") ?: "")
        return r
    }

    private inner class SocketHandler : WsHandler {
        override suspend fun onFrame(frame: JsonObject) {
            // Frames are handled in arrival order; "ready" only launches its refreshes and returns
            // at once.
            when (frame.str("t")) {
                "wipe" -> { remoteWipe(); return }
                "ready" -> scope.launch { runCatching { refreshConversations() }; runCatching { refreshCallsOnReady() }; runCatching { resendPending() } }
                "conv" -> frame.obj("conv")?.let { saveConversation(appJson.decodeFromJsonElement(ConversationDto.serializer(), it)) }
                "msg" -> receive(frame)
                "call.incoming", "call.accepted", "call.signal" -> calls.onFrame(frame)
                "call.ended" -> { calls.onFrame(frame); scope.launch { runCatching { refreshCalls() } } }
                "msg.deleted" -> frame.str("id")?.let { dao.markDeleted(it) }
                "relay" -> { val from = frame.str("from"); val body = frame.str("body")
                    // handleControl returning false leads to a refresh of the pending identity
                    // alerts.
                    if (from != null && body != null && !crypto.handleControl(from, body)) refreshIdentityAlerts() }
            }
            // lastSeq only grows, and it is written after the frame is handled. A "wipe" frame
            // returns early, so its seq is never stored.
            frame.long("seq")?.let { if (it > prefs.lastSeq) prefs.lastSeq = it }
        }

        /**
         * The server's code becomes the notice the UI shows once.
         */
        override suspend fun onSessionEnded(code: String) {
            _notice.value = code
            endSession()
        }

        override fun lastSeq(): Long = prefs.lastSeq
        override suspend fun accessToken(): String? = freshToken()
        /**
         * Passes the current token as the stale one, so a refresh done meanwhile by another caller
         * is reused.
         */
        override suspend fun refreshAccess(): RefreshResult = refresh(prefs.accessToken)
        override fun onState(state: ConnState) { _conn.value = state }
    }

    // ---------- lock ----------

    fun lock() {
        // Without a local password there is nothing to unlock with, so the app never locks.
        if (prefs.loggedIn && prefs.passwordVerifier != null) {
            prefs.locked = true
            _auth.value = AuthState.Locked
        }
    }

    suspend fun unlock(password: String): UnlockResult {
        // With no password record, unlock succeeds without checking anything.
        val rec = prefs.passwordVerifier ?: return UnlockResult.Ok.also { _auth.value = AuthState.Unlocked }
        val wait = throttledUntil - System.currentTimeMillis()
        // Rounds the remaining wait up to whole seconds: 1 ms gives 1, 30000 ms gives 30, 30001 ms
        // gives 31.
        if (wait > 0) return UnlockResult.Throttled(((wait + 999) / 1000).toInt())
        if (passwordMatches(password, rec)) {
            prefs.failedUnlocks = 0
            prefs.locked = false
            _auth.value = AuthState.Unlocked
            return UnlockResult.Ok
        }
        // The failure is written to Prefs before any wipe or throttle, so killing the app does not
        // undo the count.
        val failed = prefs.failedUnlocks + 1
        prefs.failedUnlocks = failed
        if (failed >= MAX_UNLOCK_ATTEMPTS) {
            // Wiping clears Prefs, which also resets failedUnlocks.
            wipeLocal()
            _auth.value = AuthState.LoggedOut
            return UnlockResult.Wiped
        }
        if (failed >= THROTTLE_AFTER) {
            // Every failure from the 5th on starts a fresh 30-second window from now.
            throttledUntil = System.currentTimeMillis() + THROTTLE_SECONDS * 1000L
            return UnlockResult.Throttled(THROTTLE_SECONDS)
        }
        // For example, a third failure returns Wrong(7).
        return UnlockResult.Wrong(MAX_UNLOCK_ATTEMPTS - failed)
    }

    fun setLockTimeout(ms: Long) { prefs.lockTimeoutMs = ms }

    /** The next trip out of the app (a picker, the camera) does not count as leaving it. */
    fun beginExternal() { external = true }

    /**
     * Zero marks "not really away", so onForeground cannot lock after a picker or camera trip.
     */
    fun onBackground() {
        prefs.backgroundAt = if (external) 0L else System.currentTimeMillis()
    }

    /**
     * The external flag is cleared on every return, so one beginExternal covers only one trip out.
     */
    fun onForeground() {
        val away = prefs.backgroundAt
        prefs.backgroundAt = 0L
        external = false
        val timeout = lockTimeoutMs
        // Timeout 0 or Long.MAX_VALUE never locks. With a 60000 timeout, leaving at t and
        // returning at t+60000 locks; returning at t+59999 does not.
        if (away > 0 && timeout > 0 && timeout != Long.MAX_VALUE && System.currentTimeMillis() - away >= timeout) lock()
        // Reconnects at once instead of waiting for the socket's own retry.
        if (prefs.loggedIn) ws.reconnectNow()
    }

    /**
     * With no local password set, every password is rejected.
     */
    suspend fun verifyPasswordLocal(password: String): Boolean =
        prefs.passwordVerifier?.let { passwordMatches(password, it) } ?: false

    // ---------- setup and passwords ----------

    private fun setSetup(step: SetupStep) {
        // Persisted first, so a restart resumes at the same step.
        prefs.setupStage = step.ordinal
        _setup.value = step
    }

    /** Setup's password step: the server password changes when [current] is given, the local one always. */
    suspend fun setupChangePassword(current: String?, newPassword: String) {
        // A null current changes only the local lock password; the server one stays as it was.
        if (current != null) withAuth { api.changePassword(it, current, newPassword) }
        prefs.passwordVerifier = createPasswordRecord(newPassword)
        // After the password step comes the encryption step.
        setSetup(SetupStep.Encrypt)
    }

    suspend fun changePassword(current: String, newPassword: String) {
        withAuth { api.changePassword(it, current, newPassword) }
        prefs.passwordVerifier = createPasswordRecord(newPassword)
    }

    /** Setup's encryption step: identity and pre-keys made and published. */
    suspend fun setupWork() {
        // Key sync errors are dropped, so the caller cannot tell whether keys were published.
        // login syncs them again next time.
        try { crypto.syncKeys() } catch (_: Exception) {}
    }

    fun completeSetup() {
        // Ties completion to this user id, which login compares against.
        prefs.setupDoneFor = prefs.userId
        setSetup(SetupStep.None)
    }

    // ---------- licence, update, push ----------

    fun licenseDaysLeft(): Int? {
        // An empty expiry returns null before any parsing; an unparseable one returns null below.
        val exp = prefs.licenseExpires.ifEmpty { return null }
        val at = runCatching { Instant.parse(exp).toEpochMilli() }.getOrNull() ?: return null
        // Adding one day minus 1 ms before floorDiv rounds up. 1 ms left gives 1, exactly now
        // gives 0, 1 ms past gives 0, and 1 day plus 1 ms past gives -1.
        return Math.floorDiv(at - System.currentTimeMillis() + 86_399_999, 86_400_000).toInt()
    }

    suspend fun refreshLicense(): Int? {
        // Stores the server's expiry and then recomputes the days left from it.
        prefs.licenseExpires = withAuth { api.me(it) }.license_expires_at
        return licenseDaysLeft()
    }

    suspend fun checkUpdate(): UpdateInfo {
        val r = request("update")
        // Missing fields default to code 0 and empty strings rather than failing.
        return UpdateInfo((r.long("code") ?: 0L).toInt(), r.str("name") ?: "", r.str("url") ?: "", r.str("notes") ?: "")
    }

    suspend fun sendPushToken(token: String, force: Boolean) {
        // force resends even a token the server already has.
        if (!force && prefs.pushTokenSent == token) return
        withAuth { api.registerPushToken(it, token) }
        // Recorded only after the server accepts it, so a failed send is tried again next time.
        prefs.pushTokenSent = token
    }

    // ---------- settings ----------

    fun setThemeMode(m: Int) { prefs.themeMode = m }
    fun setBgStyle(b: Int) { prefs.bgStyle = b }
    fun permsDone() = prefs.permsDone
    fun setPermsDone() { prefs.permsDone = true }


    // ---------- conversations ----------

    private val membersCache = RepositoryMembersCache()
    /**
     * Each of these flows starts from Prefs. Their editors write Prefs first and then the flow, so
     * both always agree.
     */
    private val _contactOrg = MutableStateFlow(prefs.contactOrg)
    val contactOrg: StateFlow<ContactOrg> = _contactOrg.asStateFlow()
    private val _myNick = MutableStateFlow(prefs.myNick)
    val myNick: StateFlow<String> = _myNick.asStateFlow()
    private val hidden = MutableStateFlow(prefs.hiddenConvs)
    private val favConvs = MutableStateFlow(prefs.favConvs)
    /**
     * Kept Eagerly, so the list is current even with no collector. The ordered list below uses a
     * stable sort on the favourite flag, so favourites come first and each group keeps the order
     * conversationsFilter leaves.
     */
    val conversationsAll: StateFlow<List<ConversationEntity>> =
        dao.conversations().stateIn(scope, SharingStarted.Eagerly, emptyList())
    /** The chat list: hidden conversations left out, favourites first, then newest activity. */
    val conversations: StateFlow<List<ConversationEntity>> =
        combine(conversationsAll, hidden, favConvs) { list, h, f -> conversationsFilter(list, h).sortedByDescending { it.id in f } }
            .stateIn(scope, SharingStarted.Eagerly, emptyList())
    private val _identityAlerts = MutableStateFlow<List<String>>(emptyList())
    /** Peers whose new identity key waits for the user's decision. */
    val identityAlerts: StateFlow<List<String>> = _identityAlerts.asStateFlow()
    /**
     * Both flows come straight from the dao, with no filtering here.
     */
    val favorites = dao.favorites()
    val statRows = dao.statRows()
    /**
     * Read by receive to decide between clearing unread and notifying.
     */
    @Volatile private var openConv: String? = null

    fun conversation(id: String) = dao.conversation(id)
    fun messages(id: String) = dao.messages(id)

    /**
     * Parses are cached by the JSON string itself, so an unchanged member list is decoded once.
     * Malformed JSON caches an empty list.
     */
    fun members(c: ConversationEntity): List<MemberDto> = synchronized(membersCache) {
        membersCache.getOrPut(c.membersJson) {
            runCatching { appJson.decodeFromString(ListSerializer(MemberDto.serializer()), c.membersJson) }.getOrDefault(emptyList())
        }
    }

    /** The other member of a direct chat. */
    fun peer(c: ConversationEntity): MemberDto? =
        if (c.kind == "group") null else members(c).firstOrNull { it.user_id != myId }

    /** The contact's nickname, else [Titles.display]. */
    fun title(c: ConversationEntity): String =
        peer(c)?.let { _contactOrg.value.nicks[it.username] } ?: Titles.display(c, myId, members(c)) ?: c.title

    /**
     * Merges a server conversation into the local row while keeping local-only fields.
     */
    private suspend fun saveConversation(d: ConversationDto) {
        val old = dao.getConversation(d.id)
        val me = myId
        val mine = d.members.any { it.user_id == me } && d.state != "left"
        val peerName = if (d.kind == "group") null else d.members.firstOrNull { it.user_id != me }?.username
        // The last timestamp, preview and unread count are kept from the existing row. A new
        // conversation gets now, an empty preview and 0 unread.
        val c = ConversationEntity(
            d.id, d.kind, d.title, appJson.encodeToString(ListSerializer(MemberDto.serializer()), d.members), peerName,
            old?.lastTs ?: System.currentTimeMillis(), old?.lastPreview ?: "", old?.unread ?: 0, mine,
            if (d.state == "left" && d.state_by == me) "left" else d.state, d.state_by, d.epoch,
        )
        // The previous row read above lets the invite and rotation checks below compare old
        // against new.
        dao.upsertConversation(c)
        // Notifies only when an invite from someone else first becomes pending, not on every later
        // save.
        if (c.dstate == "pending" && c.stateBy != me && old?.dstate != "pending") notifier.invite(c.id)
        // a member change gives the group a new sender key, so leavers cannot read on
        if (old != null && d.kind == "group" && old.membersJson != c.membersJson) crypto.rotateGroup(d.id)
    }

    /**
     * A reply without a convs array changes nothing.
     */
    suspend fun refreshConversations() {
        val r = request("convs")
        for (e in r["convs"] as? JsonArray ?: return) {
            saveConversation(appJson.decodeFromJsonElement(ConversationDto.serializer(), e))
        }
    }

    /**
     * The reply must carry a conv object, or the !! throws NullPointerException. The saved
     * conversation is unhidden so the user sees it.
     */
    private suspend fun convRequest(type: String, fields: Map<String, JsonElement>): String {
        val d = appJson.decodeFromJsonElement(ConversationDto.serializer(), request(type, fields).obj("conv")!!)
        saveConversation(d)
        unhide(d.id)
        return d.id
    }

    /** A direct chat with [username]: an invite the other side must accept. Returns its id. */
    suspend fun openDirect(username: String): String = convRequest("conv.direct", fieldsOf("username" to username.trim().removePrefix("@")))
    /**
     * Accepting or declining both return the updated conversation, which is saved and unhidden.
     */
    suspend fun respondInvite(convId: String, accept: Boolean) { convRequest("conv.respond", fieldsOf("conv" to convId, "accept" to accept)) }
    suspend fun createGroup(title: String, members: List<String>): String = convRequest("conv.group", fieldsOf("title" to title, "members" to members))
    /**
     * The saved reply has state "left", so saveConversation marks it as no longer mine.
     */
    suspend fun leave(conv: String) { convRequest("conv.leave", fieldsOf("conv" to conv)) }

    /** Hides the chats and deletes their messages here; a new message shows them again. */
    suspend fun deleteConversations(ids: Set<String>) {
        // The conversation rows stay; only their messages are deleted. store, receive and
        // convRequest unhide a conversation again.
        for (id in ids) dao.deleteMessagesOf(id)
        prefs.hiddenConvs = prefs.hiddenConvs + ids
        hidden.value = prefs.hiddenConvs
    }

    /**
     * Returns early when the id is not hidden, which skips a Prefs write.
     */
    private fun unhide(id: String) {
        if (id !in hidden.value) return
        prefs.hiddenConvs = prefs.hiddenConvs - id
        hidden.value = prefs.hiddenConvs
    }

    /**
     * Toggles membership: an id already among the favourites is removed, otherwise added.
     */
    fun toggleFavorite(convId: String) {
        prefs.favConvs = prefs.favConvs.let { if (convId in it) it - convId else it + convId }
        favConvs.value = prefs.favConvs
    }

    /** The conversation on screen: its unread count is cleared and its read burn-after-read messages start counting down. */
    fun setOpenConversation(id: String?) {
        // Recorded before marking read, so a message arriving meanwhile already counts as on
        // screen.
        openConv = id
        if (id != null) { notifier.cancel(id); scope.launch { markRead(id) } }
    }

    /**
     * A negative burnAt holds the burn seconds of a message not yet read. now - burnAt*1000 turns
     * it into an absolute deadline: burnAt -30 read at T gives T+30000.
     */
    private suspend fun markRead(id: String) {
        dao.clearUnread(id)
        val now = System.currentTimeMillis()
        for (m in dao.messagesOnce(id)) if (m.burn == 1 && m.burnAt < 0) dao.startBurn(m.key, now - m.burnAt * 1000)
    }

    /**
     * Blank queries return an empty list without touching the database.
     */
    suspend fun searchMessages(q: String) = if (q.isBlank()) emptyList() else dao.searchMessages(q)

    // ---------- messages ----------

    private fun newMessage(conv: String, text: String, replyTo: String?, burn: Int, card: ContactCard? = null) = MessageEntity(
        UUID.randomUUID().toString(), null, conv, myId ?: "", UUID.randomUUID().toString(), "placeholder", text, replyTo,
        System.currentTimeMillis(), "out", "sending", false, false,
        burn = if (burn > 0) 1 else 0, burnAt = -burn.toLong().coerceAtMost(Payload.MAX_BURN.toLong()),
        card = card?.let { appJson.encodeToString(ContactCard.serializer(), it) },
    )

    /**
     * Inserts the row and moves the conversation's last activity and preview, leaving its unread
     * count as it was.
     */
    private suspend fun store(m: MessageEntity) {
        dao.insertMessage(m)
        dao.getConversation(m.convId)?.let { dao.touch(it.id, m.ts, Titles.preview(m.body ?: ""), it.unread) }
        unhide(m.convId)
    }

    /** Stored first (sending), then encrypted per recipient and sent; failures are retried later. */
    suspend fun sendMessage(conv: String, text: String, replyTo: String?, burn: Int) {
        // The row exists before encryption, so a failure leaves a visible message to retry.
        val m = newMessage(conv, text, replyTo, burn)
        store(m)
        prepareAndSend(m)
    }

    suspend fun sendContact(conv: String, username: String, name: String) {
        // A contact card travels as a message with empty text, no reply and no burn.
        val m = newMessage(conv, "", null, 0, ContactCard(username, name))
        store(m)
        prepareAndSend(m)
    }

    /**
     * Malformed card JSON gives null instead of throwing.
     */
    fun cardOfMessage(m: MessageEntity): ContactCard? =
        m.card?.let { runCatching { appJson.decodeFromString(ContactCard.serializer(), it) }.getOrNull() }

    /** Burn-after-read and deleted messages may not be kept (saved, forwarded, stored in the vault). */
    fun canKeep(m: MessageEntity): Boolean = m.burn == 0 && !m.deleted && m.dstate == "ok"

    /**
     * Waits before the 1st, 2nd and 3rd network retry. attempts counts failures per message key.
     */
    private val retryDelays = longArrayOf(2_000, 10_000, 30_000)
    private val attempts = ConcurrentHashMap<String, Int>()

    /** Keys of messages being sent or uploaded right now, so a resend on reconnect does not race them. */
    private val inFlight = ConcurrentHashMap.newKeySet<String>()

    suspend fun prepareAndSend(m: MessageEntity) {
        // Media still being prepared or uploaded is sent by its own media path, so it is handed to
        // resumeMedia instead.
        if (m.mstate == "preparing" || m.mstate == "uploading") return resumeMedia(m) // its media path sends it when ready
        // A key already in the set means another coroutine is sending this message, so this call
        // does nothing.
        if (!inFlight.add(m.key)) return
        try { prepareAndSendOnce(m) } finally { inFlight.remove(m.key) }
    }

    private suspend fun prepareAndSendOnce(m: MessageEntity) {
        // If the conversation is gone, the message keeps its current status.
        val c = dao.getConversation(m.convId) ?: return
        val media = metaOf(m)
        val card = cardOfMessage(m)
        val text = m.body ?: ""
        // A burn message not yet sent holds minus its seconds in burnAt, so burnAt -30 sends burn
        // 30. A burn flag with a non-negative burnAt sends 1.
        val burn = if (m.burn == 1) (if (m.burnAt < 0) -m.burnAt else 1L).toInt() else 0
        try {
            val wire = if (c.kind == "group") {
                // The group key goes out to the current members before every group send, so new
                // members can read this message.
                crypto.distributeGroupKey(c.id, members(c).map { it.user_id })
                crypto.encryptGroup(c.id, text, media, burn, card)
            } else {
                // A direct chat without another member has no one to encrypt for, and the message
                // stays as it is.
                val peer = peer(c)?.user_id ?: return
                crypto.encryptDirect(peer, text, media, burn, card)
                    ?: run { dao.setStatus(m.key, "queued"); return } // no keys published yet: waits for the peer
            }
            val r = request("msg", fieldsOf("conv" to c.id, "cid" to m.cid, "body" to wire, "reply" to m.replyTo))
            val ts = r.long("ts") ?: System.currentTimeMillis()
            // The server timestamp replaces the local one. For burn messages burnAt becomes
            // absolute: ts 1000000 with burn 30 gives 1030000, which sweepBurns later picks up.
            val sent = m.copy(kind = "msg", serverId = r.str("id"), status = "sent", ts = ts,
                burnAt = if (m.burn == 1) ts + burn * 1000L else 0)
            // Delete and insert run in one transaction, so no reader sees both rows or neither.
            db.withTransaction { dao.deleteMessage(m.key); dao.insertMessage(sent) }
            attempts.remove(m.key)
        } catch (e: IdentityChangedException) {
            dao.setStatus(m.key, "failed")
            refreshIdentityAlerts()
        } catch (e: ApiException) {
            // Only "network" errors are retried, three times. The first failure waits 2 s, the
            // third 30 s, and the fourth marks the message failed. Other codes fail at once.
            val n = (attempts[m.key] ?: 0) + 1
            if (e.code != "network" || n > retryDelays.size) { dao.setStatus(m.key, "failed"); attempts.remove(m.key); return }
            attempts[m.key] = n
            // The wait and resend run in a separate coroutine, so this call returns now.
            scope.launch { retryLater(retryDelays, n, m) }
        } catch (e: CryptoException) {
            // Other crypto failures are not retried automatically; retry() can send the message
            // again.
            dao.setStatus(m.key, "failed")
        }
    }

    /** Sends a failed message again. */
    suspend fun retry(m: MessageEntity) {
        // Re-reads the row after requeue, so prepareAndSend sees the reset state and not the
        // caller's stale copy.
        dao.requeue(m.key)
        dao.byKey(m.key)?.let { prepareAndSend(it) }
    }

    /**
     * Frames missing conv, from, id or body are dropped.
     */
    private suspend fun receive(f: JsonObject) {
        val conv = f.str("conv") ?: return
        val from = f.str("from") ?: return
        val id = f.str("id") ?: return
        val body = f.str("body") ?: return
        // A server id already stored means this frame was delivered before.
        if (dao.byServerId(id) != null) return
        // An unknown conversation triggers one refresh of the list, and the message is dropped if
        // the conversation still does not appear.
        if (dao.getConversation(conv) == null) runCatching { refreshConversations() }
        val c = dao.getConversation(conv) ?: return
        val peerName = members(c).firstOrNull { it.user_id == from }?.username
        // Messages from a blocked username are not stored at all.
        if (peerName != null && peerName in _contactOrg.value.blocked) return
        // The "7:" prefix selects group decryption; anything else is treated as direct.
        val inc = if (body.startsWith("7:")) crypto.decryptGroup(from, body) else crypto.decryptDirect(from, body)
        if (inc == Incoming.Duplicate) return
        // Anything that did not decrypt is stored with its raw body in wire, so retryUndecrypted
        // can open it later.
        val ok = inc as? Incoming.Ok
        val m = MessageEntity(
            UUID.randomUUID().toString(), id, conv, from, f.str("cid") ?: id, "msg", ok?.text, f.str("reply"),
            f.long("ts") ?: System.currentTimeMillis(), "in", "received", false, false,
            wire = if (ok == null) body else null,
            media = ok?.media?.let { appJson.encodeToString(MediaMeta.serializer(), it) },
            burn = if ((ok?.burn ?: 0) > 0) 1 else 0, burnAt = -(ok?.burn ?: 0).toLong(),
            card = ok?.card?.let { appJson.encodeToString(ContactCard.serializer(), it) },
        )
        dao.insertMessage(m)
        val open = openConv == conv
        // Unread goes to 0 while the conversation is on screen, else up by one.
        dao.touch(conv, m.ts, Titles.preview(ok?.text ?: ""), if (open) 0 else c.unread + 1)
        unhide(conv)
        // Notifications are raised only for messages that decrypted.
        if (open) markRead(conv) else if (ok != null) notifier.message(conv)
        when (inc) {
            Incoming.Identity -> refreshIdentityAlerts()
            // Only direct sessions are healed; group messages that fail just wait in wire.
            Incoming.Pending, Incoming.Bad -> if (!body.startsWith("7:")) healIncoming(from, conv)
            else -> {}
        }
    }

    /** Messages from [peer] that could not be opened are tried again (after a heal or an accepted key). */
    suspend fun retryUndecrypted(peer: String) {
        // Rows that still fail stay as they are, ready for the next call.
        for (m in dao.undecryptedFrom(peer)) {
            val wire = m.wire ?: continue
            val inc = if (wire.startsWith("7:")) crypto.decryptGroup(peer, wire) else crypto.decryptDirect(peer, wire)
            if (inc is Incoming.Ok) dao.setDecryptedFull(m.key, inc.text,
                inc.media?.let { appJson.encodeToString(MediaMeta.serializer(), it) }, if (inc.burn > 0) 1 else 0,
                inc.card?.let { appJson.encodeToString(ContactCard.serializer(), it) })
        }
    }

    /** Deleted for everyone: a tombstone here and on the other devices. */
    suspend fun deleteForAll(m: MessageEntity) {
        // A message the server never accepted has no server id, and nothing is deleted.
        val id = m.serverId ?: return
        // Marked locally only after the server accepted the delete, since request throws on
        // failure.
        request("msg.delete", fieldsOf("conv" to m.convId, "id" to id))
        dao.markDeleted(id)
    }

    suspend fun deleteLocal(ms: List<MessageEntity>) { for (m in ms) dao.deleteMessage(m.key) }

    /**
     * Flips the flag stored in the row passed in, so a stale copy can flip it the wrong way.
     */
    suspend fun toggleFav(m: MessageEntity) = dao.setFav(m.key, !m.fav)

    /** Each message, oldest first, sent again as new to each target conversation. */
    fun forward(ms: List<MessageEntity>, targets: List<String>) {
        scope.launch {
            // Messages that canKeep rejects are skipped. Each target gets the kept messages in
            // ForwardTimestampComparator order.
            for (t in targets) for (m in ms.filter { canKeep(it) }.sortedWith(ForwardTimestampComparator())) {
                // The copy keeps the media descriptor and mstate, so the same blob is referenced.
                val f = newMessage(t, m.body ?: "", null, 0, cardOfMessage(m)).copy(media = m.media, mstate = m.mstate)
                // Media messages are stored and sent by forwardMedia once the blob is shared;
                // others go out directly.
                if (m.media != null) forwardMedia(f, m) else { store(f); prepareAndSend(f) }
            }
        }
    }

    /** Deletes burn-after-read messages whose time is up. */
    suspend fun sweepBurns() {
        // The dao selects messages whose deadline has passed. Only my own messages also have their
        // blob deleted on the server, and that call swallows errors.
        for (m in dao.dueBurns(System.currentTimeMillis())) {
            // The local cipher file is deleted for every burned message, mine or not.
            metaOf(m)?.let { if (m.mine) deleteBurnedBlob(it); files.delete(it.blob) }
            dao.deleteMessage(m.key)
        }
    }

    // ---------- contacts ----------

    private fun editOrg(f: (ContactOrg) -> ContactOrg) {
        // Read, change and write back to Prefs, then publish the same value to the flow.
        val o = f(prefs.contactOrg)
        prefs.contactOrg = o
        _contactOrg.value = o
    }

    /**
     * A blank nickname removes the entry; other nicknames are stored trimmed.
     */
    fun setContactNick(username: String, nick: String) = editOrg { o ->
        o.copy(nicks = if (nick.isBlank()) o.nicks - username else o.nicks + (username to nick.trim()))
    }
    /**
     * Stores the trimmed nickname and publishes the stored value.
     */
    fun setMyNick(nick: String) { prefs.myNick = nick.trim(); _myNick.value = prefs.myNick }
    /**
     * Each new group gets a random UUID as its id.
     */
    fun createContactGroup(name: String, members: Set<String>) = editOrg { o ->
        o.copy(groups = o.groups + ContactGroup(UUID.randomUUID().toString(), name.trim(), members))
    }
    /**
     * Removes every group with that id.
     */
    fun deleteContactGroup(id: String) = editOrg { o -> o.copy(groups = o.groups.filter { it.id != id }) }
    /**
     * The members added here are conversation ids, not usernames.
     */
    fun setGroupMember(groupId: String, convId: String, on: Boolean) = editOrg { o ->
        o.copy(groups = o.groups.map { g -> if (g.id != groupId) g else g.copy(members = if (on) g.members + convId else g.members - convId) })
    }

    /** Blocked on the server too: the blocked user's messages and invites are refused. */
    suspend fun setBlocked(username: String, blocked: Boolean) {
        // The server is told first; the local block list changes only after that call succeeds.
        request("block", fieldsOf("username" to username, "blocked" to blocked))
        editOrg { o -> o.copy(blocked = if (blocked) o.blocked + username else o.blocked - username) }
    }

    // ---------- safety numbers and identity changes ----------

    /** What the safety dialog shows: the current and the pending (changed) number, and the key to confirm. */
    data class SafetyInfo(val current: SafetyNumber?, val pending: SafetyNumber?, val verified: Boolean, val key: String)

    /**
     * The key is the peer's identity key in encoded form, or an empty string when none is known
     * yet.
     */
    suspend fun safetyInfo(peerId: String): SafetyInfo = SafetyInfo(
        crypto.safety(peerId), crypto.pendingSafety(peerId), crypto.isVerified(peerId),
        crypto.locked { it.peerIdentity(peerId) }?.let { CryptoEngine.enc(it) } ?: "",
    )

    /**
     * Replaces the whole list with the peers that currently have a pending identity.
     */
    suspend fun refreshIdentityAlerts() { _identityAlerts.value = crypto.peersWithPendingIdentity() }

    /** A scanned code that matches marks the contact verified; no known key is an IllegalStateException. */
    suspend fun verifyScannedIdentity(peerId: String, bytes: ByteArray): Result<Unit> = runCatching {
        // check throws IllegalStateException, which runCatching returns as a failed Result.
        check(crypto.locked { it.peerIdentity(peerId) } != null) { "no key for $peerId yet" }
        if (!crypto.matchesScanned(peerId, bytes)) throw CryptoException("safety numbers differ")
        crypto.setVerified(peerId, true)
    }
    /**
     * Same call under a second name.
     */
    suspend fun verifyScanned(peerId: String, bytes: ByteArray) = verifyScannedIdentity(peerId, bytes)

    /** The changed key is accepted; what waited for it is sent and opened. */
    suspend fun acceptNewIdentity(peerId: String): Result<Unit> = runCatching {
        // Accepting first lets requeueForPeer encrypt to the new key.
        crypto.accept(peerId)
        requeueForPeer(peerId)
    }
    /**
     * Same call under a second name.
     */
    suspend fun acceptIdentity(peerId: String) = acceptNewIdentity(peerId)

    /** Marks the contact verified if [key] is still its current identity key. */
    suspend fun confirmContactKey(peerId: String, key: String): Result<Unit> = runCatching {
        // Compares encoded strings; no known key fails just like a changed one.
        val cur = crypto.locked { it.peerIdentity(peerId) }?.let { CryptoEngine.enc(it) }
        if (cur == null || cur != key) throw CryptoException("the key has changed")
        crypto.setVerified(peerId, true)
    }

    /**
     * Passes straight through to the crypto manager.
     */
    suspend fun setVerified(peerId: String, v: Boolean) = crypto.setVerified(peerId, v)


    // ---------- media ----------

    val files = MediaFiles(app)
    /**
     * Shares the socket's OkHttp client and base address.
     */
    val mediaApi = MediaApi(server, http)
    private val _mediaProgress = MutableStateFlow<Map<String, Float>>(emptyMap())
    /** Upload or download progress (0..1) per message key, while one runs. */
    val mediaProgress: StateFlow<Map<String, Float>> = _mediaProgress.asStateFlow()
    /**
     * Comes straight from the dao.
     */
    val gallery = dao.gallery()

    /**
     * done at or past total removes the entry. Otherwise it is a fraction, with total forced to at
     * least 1: 50 of 200 gives 0.25, and 0 of 0 removes it.
     */
    fun setProgress(key: String, done: Long, total: Long) {
        _mediaProgress.value = if (done >= total) _mediaProgress.value - key
        else _mediaProgress.value + (key to done.toFloat() / total.coerceAtLeast(1))
    }

    /**
     * Malformed media JSON gives null, so callers treat the message as having no media.
     */
    private fun metaOf(m: MessageEntity): MediaMeta? =
        m.media?.let { runCatching { appJson.decodeFromString(MediaMeta.serializer(), it) }.getOrNull() }

    /** The message's media when its encrypted file is on this device. */
    private fun downloaded(m: MessageEntity): MediaMeta? = metaOf(m)?.takeIf { files.cipherFile(it.blob).exists() }

    /** Sends a picked file: stored first, then encrypted with a fresh key, uploaded, and announced in a message. */
    suspend fun sendMedia(conv: String, uri: Uri, caption: String, burn: Int, durMs: Int = 0) {
        // Starts as "preparing", so prepareAndSend routes it to the media path until the upload is
        // done.
        val m = newMessage(conv, caption, null, burn).copy(mstate = "preparing")
        // The "prep:" entry tells resumeMedia that this process is still preparing the file.
        inFlight.add("prep:${m.key}")
        try {
            store(m)
            // Each file gets a fresh key, stored later inside its media descriptor.
            prepareMessageMedia(m, uri, FileCrypto.newKey())
        } finally { inFlight.remove("prep:${m.key}") }
    }

    /**
     * Missing rows are ignored, for example a message deleted meanwhile.
     */
    suspend fun prepareMedia(key: String, uri: Uri, fileKey: ByteArray) {
        val m = dao.byKey(key) ?: return
        // Encrypting the picked file runs on the IO dispatcher.
        val p = try {
            withContext(Dispatchers.IO) { prepareMediaFiles(uri, fileKey, m) }
        } catch (e: TooLargeException) {
            // Marks the message too large and failed, then rethrows to the caller.
            dao.setMstate(key, "toolarge"); dao.setStatus(key, "failed"); throw e
        }
        // The server assigns the blob id for this encrypted size.
        val blob = createUploadInfo(m, p.file.length(), 0)
        // The encrypted file moves to the path named after the blob id, where upload and download
        // look for it.
        p.file.renameTo(files.cipherFile(blob.id))
        // The file key is stored encoded in the descriptor that travels inside the encrypted
        // message.
        val meta = MediaMeta(CryptoEngine.enc(fileKey), blob.id, p.plainSize, p.w, p.h, p.name, p.mime)
        dao.setMedia(key, appJson.encodeToString(MediaMeta.serializer(), meta), "uploading")
        // Upload and send continue in this same call.
        uploadAndSend(key)
    }

    /** Uploads what the server lacks (from its offset on), then sends the message. */
    suspend fun uploadAndSend(key: String) {
        // The "up:" prefix keeps upload entries apart from plain message keys in the same set.
        if (!inFlight.add("up:$key")) return // already being uploaded (a reconnect resumes pending work too)
        try { uploadAndSendOnce(key) } finally { inFlight.remove("up:$key") }
    }

    private suspend fun uploadAndSendOnce(key: String) {
        val m = dao.byKey(key) ?: return
        val meta = metaOf(m) ?: return
        val file = files.cipherFile(meta.blob)
        try {
            // Reads the file length again, so a resumed upload covers the whole file.
            completeUpload(meta, file, key, file.length())
        } catch (e: ApiException) {
            // Marks the message failed and rethrows, so a caller using runCatching, like
            // resumeMedia, still sees the row updated.
            dao.setStatus(key, "failed"); throw e
        }
        // "ready" comes before the send, so prepareAndSend no longer routes this message to
        // resumeMedia.
        dao.setMstate(key, "ready")
        dao.byKey(key)?.let { prepareAndSend(it) }
    }

    /** After a restart: an upload that had its blob goes on; one still being prepared lost its file and fails. */
    suspend fun resumeMedia(m: MessageEntity) {
        if ("prep:${m.key}" in inFlight) return // still being prepared by this process
        // With a descriptor the blob exists and the upload resumes. Without one, the preparation
        // was lost and the message fails.
        if (metaOf(m) != null) runCatching { uploadAndSend(m.key) } else { dao.setMstate(m.key, "none"); dao.setStatus(m.key, "failed") }
    }

    /**
     * True only when the encrypted file is on this device, not just described.
     */
    fun hasMedia(m: MessageEntity): Boolean = downloaded(m) != null

    /** Downloads, verifies and keeps a received file; what does not verify is deleted. */
    fun downloadMedia(m: MessageEntity) {
        val meta = metaOf(m) ?: return
        scope.launch {
            // Partial downloads sit in the cache, which clearCache empties.
            val part = File(context.cacheDir, "media/${meta.blob}.part")
            try {
                dao.setMstate(m.key, "downloading")
                // The expected length is the encrypted size derived from the plain size.
                downloadMediaAuth(this@Repository, meta, part, FileCrypto.encryptedSize(meta.size), m)
                downloadMediaFinish(this@Repository, meta, part)
                dao.setMstate(m.key, "ready")
            } catch (e: Exception) {
                part.delete()
                // A network error resets to "none" so the user can try again; any other error
                // marks the media bad.
                dao.setMstate(m.key, if (e is ApiException && e.code == "network") "none" else "bad")
            } finally {
                // Always clears the progress entry, since done equals total.
                setProgress(m.key, 1, 1)
            }
        }
    }

    /**
     * The whole plain file is held in memory.
     */
    private suspend fun plainBytes(m: MessageEntity): ByteArray? = withContext(Dispatchers.IO) {
        val meta = downloaded(m) ?: return@withContext null
        ByteArrayOutputStream().also { files.decryptTo(meta, it) }.toByteArray()
    }

    /**
     * Decodes the decrypted bytes; returns null when the media is not downloaded.
     */
    suspend fun loadImage(m: MessageEntity): Bitmap? = plainBytes(m)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    /** The plain file in the cache, for a player or another app; null when not downloaded. */
    suspend fun mediaToTemp(m: MessageEntity, suffix: String): File? = withContext(Dispatchers.IO) {
        val meta = downloaded(m) ?: return@withContext null
        // Plain copies go to cache/plain, named by message key, and clearCache removes them.
        File(context.cacheDir, "plain/${m.key}$suffix").apply { parentFile!!.mkdirs(); outputStream().use { files.decryptTo(meta, it) } }
    }

    /** Into the phone's gallery (MediaStore); false when it cannot, so the UI offers an export. */
    suspend fun saveToGallery(m: MessageEntity): Boolean {
        val meta = metaOf(m) ?: return false
        val bytes = plainBytes(m) ?: return false
        // Marks the message "saved" only when the write went through.
        return toGallery(bytes, meta.name, meta.mime).also { if (it) dao.setMstate(m.key, "saved") }
    }

    private suspend fun toGallery(bytes: ByteArray, name: String, mime: String): Boolean = withContext(Dispatchers.IO) {
        // Only image, video and audio MIME types have a gallery collection; others return false.
        val collection = when {
            mime.startsWith("image/") -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            mime.startsWith("video/") -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            mime.startsWith("audio/") -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            else -> return@withContext false
        }
        runCatching {
            val values = ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, name); put(MediaStore.MediaColumns.MIME_TYPE, mime) }
            // A null uri from insert means the provider refused, which gives false.
            val uri = context.contentResolver.insert(collection, values) ?: return@runCatching false
            // True only when an output stream was opened and written. Any exception also ends as
            // false.
            context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) } != null
        }.getOrDefault(false)
    }

    suspend fun exportMedia(m: MessageEntity, uri: Uri) {
        val meta = metaOf(m) ?: return
        // The !! throws when the resolver gives no stream for the chosen uri.
        withContext(Dispatchers.IO) { context.contentResolver.openOutputStream(uri)!!.use { files.decryptTo(meta, it) } }
    }

    /** Forwarded media is not uploaded again: the blob is shared with the target conversation. */
    private suspend fun forwardMedia(f: MessageEntity, m: MessageEntity) {
        // Without media there is nothing to share, and the forward is dropped.
        val meta = metaOf(m) ?: return
        store(f)
        try {
            // The server shares the existing blob with the target conversation before the message
            // is sent.
            forwardAuth(this, meta, f.convId)
            prepareAndSend(f)
        } catch (e: ApiException) { dao.setStatus(f.key, "failed") }
    }

    /** Frees the cache (plain copies, partial downloads); returns the bytes freed. */
    suspend fun clearCache(): Long = withContext(Dispatchers.IO) {
        // Sums file sizes under each top-level cache entry, then deletes it. Partial downloads and
        // plain copies are both removed.
        context.cacheDir.listFiles()?.sumOf { f -> f.walkBottomUp().filter { it.isFile }.sumOf { it.length() }.also { f.deleteRecursively() } } ?: 0L
    }

    // ---------- vault ----------

    val vaultItems = dao.vaultItems()

    /**
     * With no vault password set, every password is rejected.
     */
    suspend fun verifyVaultPassword(p: String): Boolean = prefs.vaultVerifier?.let { passwordMatches(p, it) } ?: false

    /** Sets the vault password; an existing one must be given as [current]. Items keep their own keys. */
    suspend fun changeVaultPassword(current: String, newPassword: String): Boolean {
        // Without an existing vault password, any current value is accepted.
        val rec = prefs.vaultVerifier
        if (rec != null && !passwordMatches(current, rec)) return false
        prefs.vaultVerifier = createPasswordRecord(newPassword)
        return true
    }

    /**
     * Each item gets its own random id and key, and write returns the size it wrote.
     */
    private suspend fun vaultAdd(name: String, mime: String, w: Int, h: Int, write: (ByteArray, OutputStream) -> Long) = withContext(Dispatchers.IO) {
        val id = UUID.randomUUID().toString()
        val key = FileCrypto.newKey()
        // A failed write removes the partial file and rethrows, so no row points at it.
        val size = try { files.vaultFile(id).outputStream().buffered().use { write(key, it) } } catch (e: Exception) {
            files.vaultDelete(id); throw e
        }
        // The row is inserted only after the file is fully written.
        dao.insertVault(VaultEntity(id, name, mime, size, CryptoEngine.enc(key), w, h, System.currentTimeMillis()))
    }

    /** A received file copied into the vault under a key of its own. */
    suspend fun vaultAddFromMessage(m: MessageEntity) {
        // Needs the encrypted file on the device; otherwise IllegalStateException.
        val meta = downloaded(m) ?: throw IllegalStateException("not downloaded")
        // Re-encrypts straight from the message's key to the new vault key, with no plain copy on
        // disk.
        vaultAdd(meta.name, meta.mime, meta.w, meta.h) { key, out ->
            files.cipherFile(meta.blob).inputStream().buffered().use { FileCrypto.recrypt(CryptoEngine.dec(meta.key), key, it, out) }
        }
    }

    suspend fun vaultAddFromUri(uri: Uri) {
        // prepare supplies the name, MIME type and size; its output file is deleted right away.
        val p = withContext(Dispatchers.IO) { files.prepare(uri, FileCrypto.newKey(), "vault-${UUID.randomUUID()}") }
        p.file.delete()
        // Reads the uri a second time and encrypts it under the vault key.
        vaultAdd(p.name, p.mime, p.w, p.h) { key, out -> context.contentResolver.openInputStream(uri)!!.use { FileCrypto.encrypt(key, it, out) } }
    }

    suspend fun vaultNoteText(v: VaultEntity): String = withContext(Dispatchers.IO) {
        // Decodes the whole decrypted item as UTF-8 text.
        ByteArrayOutputStream().also { files.vaultDecryptTo(v, it) }.toString(Charsets.UTF_8.name())
    }

    suspend fun vaultToTemp(v: VaultEntity, suffix: String): File = withContext(Dispatchers.IO) {
        // Plain copies are named by vault id under cache/plain.
        File(context.cacheDir, "plain/${v.id}$suffix").apply { parentFile!!.mkdirs(); outputStream().use { files.vaultDecryptTo(v, it) } }
    }

    suspend fun vaultExport(v: VaultEntity, uri: Uri) {
        // The !! throws when the resolver gives no stream for the uri.
        withContext(Dispatchers.IO) { context.contentResolver.openOutputStream(uri)!!.use { files.vaultDecryptTo(v, it) } }
    }

    /**
     * Decrypts into memory, then uses the same gallery write as message media.
     */
    suspend fun vaultToGallery(v: VaultEntity): Boolean =
        toGallery(withContext(Dispatchers.IO) { ByteArrayOutputStream().also { files.vaultDecryptTo(v, it) }.toByteArray() }, v.name, v.mime)

    suspend fun vaultDelete(v: VaultEntity) {
        // File first, then the row.
        files.vaultDelete(v.id)
        dao.deleteVault(v.id)
    }

    /** Sends a vault item to each target conversation as a new file message. */
    fun vaultSend(v: VaultEntity, targets: List<String>) { scope.launch { vaultSendJob(v, targets) } }

    // ---------- calls ----------

    /** One row of the call log (server `calls` request). Readers: id, conv, startedAt (CallEntryRow), caller (Stats). */
    data class CallEntry(
        val id: String,
        val conv: String,
        val caller: String,     // user id; Stats counts `caller == myId`
        val callee: String,
        val video: Boolean,     // media == "video"
        val startedAt: Long,    // epoch ms
        val answered: Boolean,
        val endedAt: Long?,     // null while the call is going on
        val endReason: String?, // rejected | missed | cancelled | hangup
    )

    /**
     * The call manager sends over the socket and uses callRequest and callTitle for requests and
     * names. Incoming calls raise a notification.
     */
    val calls = CallManager(
        context, scope,
        send = { ws.send(it) },
        request = { t, f -> callRequest(t, f) },
        nameOf = { callTitle(it) },
        onIncoming = { notifier.incomingCall(it.video) },
        // Our own hangup gets no call.ended back, so the log is fetched again here.
        onFinished = { scope.launch { runCatching { refreshCalls() } } },
    )

    /**
     * Declared after calls, so calls is already built when this block runs.
     */
    init { scope.launch { collectCallUi(calls) } }

    private val _calls = MutableStateFlow<List<CallEntry>>(emptyList())
    /**
     * Both start from Prefs and change through deleteCalls and markCallsSeen.
     */
    private val hiddenCalls = MutableStateFlow(prefs.hiddenCalls)
    private val callsSeenAt = MutableStateFlow(prefs.callsSeenAt)

    /** Every call, hidden ones too (Stats counts calls made). */
    val callLogAll: StateFlow<List<CallEntry>> = _calls.asStateFlow()

    /** The visible log: entries hidden through deleteCalls left out. */
    val callLog: StateFlow<List<CallEntry>> = combine(_calls, hiddenCalls) { l, h -> filterCallLog(l, h) }
        .stateIn(scope, SharingStarted.Eagerly, emptyList())

    /** Incoming calls nobody answered, started after the log was last seen (badge count). */
    val missedCalls: StateFlow<Int> = combine(callLog, callsSeenAt) { l, seen ->
        l.count { it.caller != myId && !it.answered && it.startedAt > seen }
    }.stateIn(scope, SharingStarted.Eagerly, 0)

    /**
     * Only calls started after this time count as missed for the badge.
     */
    fun markCallsSeen() {
        val now = System.currentTimeMillis()
        prefs.callsSeenAt = now
        callsSeenAt.value = now
    }

    /** Hides the entries on this device only (Prefs.hiddenCalls); the server keeps its log. */
    fun deleteCalls(ids: Set<String>) {
        // Ids only accumulate; nothing here removes them again.
        val h = prefs.hiddenCalls + ids
        prefs.hiddenCalls = h
        hiddenCalls.value = h
    }

    /** Socket `calls` → {calls: [{id, conv, caller, callee, media, started_at, answered, ended_at, end_reason}]}, newest first. */
    suspend fun refreshCalls() {
        // A reply without a calls array keeps the current log.
        val arr = request("calls")["calls"] as? JsonArray ?: return
        // Entries without id or conv are dropped. A missing or non-boolean answered counts as
        // false.
        _calls.value = arr.mapNotNull { e ->
            val o = e as? JsonObject ?: return@mapNotNull null
            CallEntry(
                id = o.str("id") ?: return@mapNotNull null,
                conv = o.str("conv") ?: return@mapNotNull null,
                caller = o.str("caller") ?: "",
                callee = o.str("callee") ?: "",
                video = o.str("media") == "video",
                startedAt = o.long("started_at") ?: 0L,
                answered = (o["answered"] as? JsonPrimitive)?.booleanOrNull ?: false,
                endedAt = o.long("ended_at"),
                endReason = o.str("end_reason"),
            )
        }
    }

    /** Title of a call-log row; the same lookup the call screen uses (CallTitle.kt). */
    suspend fun convTitle(conv: String): String = callTitle(conv)

    // ---------- wipe ----------

    private fun admin() = ComponentName(context, AdminReceiver::class.java)
    /**
     * Can be null when the service is unavailable; callers use ?. on it.
     */
    private fun policy() = context.getSystemService(DevicePolicyManager::class.java)

    /**
     * Phone wipe needs this app to be an active device admin.
     */
    fun phoneWipeEnabled(): Boolean = policy()?.isAdminActive(admin()) == true
    fun wipeDiag(): String = prefs.wipeDiag

    /** Local data, keys, files and settings gone (the caller then shows the logged-out state). */
    private suspend fun wipeLocal() = withContext(Dispatchers.IO) {
        // Stops the socket first, so no frame writes into tables being cleared.
        ws.stop()
        crypto.engine.wipe()
        db.clearAllTables()
        context.filesDir.listFiles()?.forEach { it.deleteRecursively() }
        context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
        // Prefs are cleared after the files, which ends the login as well.
        prefs.wipeAll()
        throttledUntil = 0L
        _setup.value = SetupStep.None
    }

    /** The server's wipe order: local wipe, acknowledgement, then the whole phone where allowed. */
    private suspend fun remoteWipe() {
        // Read before the wipe, since wipeLocal clears the stored tokens.
        val token = freshToken()
        wipeLocal()
        // A failed acknowledgement is only recorded, never retried.
        val ack = runCatching { if (token != null) api.wipeAck(token) }.isSuccess
        val device = phoneWipeEnabled()
        // The diagnostic is written after wipeLocal, so it survives the wipe for wipeDiag.
        prefs.wipeDiag = "remote wipe ${Instant.now()}: local ok, ack ${if (ack) "sent" else "failed"}, device ${if (device) "wiped" else "not admin"}"
        _auth.value = AuthState.LoggedOut
        // A full phone wipe happens only when device admin is active.
        if (device) policy()?.wipeData(0)
    }
}
