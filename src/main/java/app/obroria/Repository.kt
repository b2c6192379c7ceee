package app.obroria

import android.app.admin.DevicePolicyManager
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
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient

/**
 * The app's centre: session, lock, setup and the link to the server, over the local database,
 * the crypto engine and the encrypted preferences. The UI reaches it through MainViewModel; the
 * `Repository.*` extensions in this package are its pieces.
 */
class Repository(app: Context) {

    companion object {
        /** Wrong unlock attempts allowed before local data is wiped. */
        const val MAX_UNLOCK_ATTEMPTS = 10
        /** From this many wrong attempts on, each further try waits [THROTTLE_SECONDS]. */
        const val THROTTLE_AFTER = 5
        const val THROTTLE_SECONDS = 30
        /** Server address setting for the host (tests, the start harness); else R.string.server_url. */
        const val SERVER_PROPERTY = "obroria.server"
    }

    val context: Context = app
    val prefs = Prefs(app)
    val db: AppDatabase = AppDatabase.open(app, prefs.databaseKey())
    val dao: ChatDao = db.chat()
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val server = System.getProperty(SERVER_PROPERTY) ?: app.getString(R.string.server_url)
    private val http = OkHttpClient.Builder().pingInterval(20, TimeUnit.SECONDS).build()
    val api = Api(server, http)
    val crypto = CryptoManager(CryptoEngine(RoomBlobStore(db.cryptoDao())), RepositoryKeyServer(this)) { prefs.userId }
    private val ws = WsClient(server.replaceFirst("http", "ws") + "/v1/ws", http, scope, SocketHandler())

    private val _auth = MutableStateFlow(
        when {
            !prefs.loggedIn -> AuthState.LoggedOut
            prefs.passwordVerifier != null -> AuthState.Locked
            else -> AuthState.Unlocked
        },
    )
    val auth: StateFlow<AuthState> = _auth.asStateFlow()
    private val _conn = MutableStateFlow(ConnState.Disconnected)
    val conn: StateFlow<ConnState> = _conn.asStateFlow()
    /** A one-line reason shown once by the UI (session ended, device replaced …); null when none. */
    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice.asStateFlow()
    private val _setup = MutableStateFlow(SetupStep.entries[prefs.setupStage])
    val setup: StateFlow<SetupStep> = _setup.asStateFlow()

    val myId: String? get() = prefs.userId
    val username: String? get() = prefs.username
    val failedUnlocks: Int get() = prefs.failedUnlocks
    val lockTimeoutMs: Long get() = prefs.lockTimeoutMs
    /** A local password exists, so changing it asks for the current one. */
    val needsCurrentPassword: Boolean get() = prefs.passwordVerifier != null
    val themeMode: Int get() = prefs.themeMode
    val bgStyle: Int get() = prefs.bgStyle

    private val refreshMu = Mutex()
    @Volatile private var external = false
    @Volatile private var throttledUntil = 0L

    init {
        if (prefs.loggedIn) ws.start()
    }

    // ---------- session ----------

    suspend fun login(username: String, password: String) {
        val device = DeviceInfo(prefs.getDeviceIdentifier(), Build.MODEL ?: "", "Android ${Build.VERSION.RELEASE}", Build.VERSION.SDK_INT.toString())
        val r = api.login(username, password, device)
        val user = r.user ?: api.me(r.access_token)
        store(r)
        prefs.userId = user.id
        prefs.username = user.username
        prefs.licenseExpires = user.license_expires_at
        prefs.passwordVerifier = loginVerifier(password)
        prefs.failedUnlocks = 0
        prefs.locked = false
        val done = prefs.setupDoneFor == user.id
        setSetup(if (done) SetupStep.None else SetupStep.Password)
        if (r.device_replaced) _notice.value = "device_replaced"
        _auth.value = AuthState.Unlocked
        ws.start()
        if (done) scope.launch { runCatching { crypto.syncKeys() } }
    }

    suspend fun logout() {
        try { withAuth { api.logout(it) } } catch (_: Exception) {}
        endSession()
    }

    private fun endSession() {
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
        val token = freshToken() ?: throw ApiException(401, "unauthorized", "not logged in")
        return try {
            block(token)
        } catch (e: ApiException) {
            if (e.status != 401 || refresh(token) != RefreshResult.Ok) throw e
            block(prefs.accessToken ?: throw e)
        }
    }

    private suspend fun freshToken(): String? {
        val token = prefs.accessToken ?: return null
        if (Jwt.expMillis(token) > System.currentTimeMillis() + 10_000) return token
        return if (refresh(token) == RefreshResult.Ok) prefs.accessToken else null
    }

    /** One refresh at a time; [seen] is the token that was found stale, so racing callers refresh once. */
    private suspend fun refresh(seen: String?): RefreshResult = refreshMu.withLock {
        if (prefs.accessToken != seen && prefs.accessToken != null) return RefreshResult.Ok
        val rt = prefs.refreshToken ?: return RefreshResult.Fatal
        try {
            store(api.refresh(rt))
            RefreshResult.Ok
        } catch (e: ApiException) {
            if (e.status == 0) RefreshResult.Network else RefreshResult.Fatal
        }
    }

    /** Request/response over the socket; an `err` reply is thrown as [ApiException]. */
    suspend fun request(type: String, fields: Map<String, JsonElement> = emptyMap()): JsonObject {
        val r = try { ws.request(type, fields) } catch (e: IllegalStateException) {
            throw ApiException(0, "network", e.message ?: "offline")
        }
        if (r.str("t") == "err") throw ApiException(400, r.str("code") ?: "error", r.str("message") ?: "")
        return r
    }

    private inner class SocketHandler : WsHandler {
        override suspend fun onFrame(frame: JsonObject) {
            when (frame.str("t")) {
                "wipe" -> { remoteWipe(); return }
            }
            frame.long("seq")?.let { if (it > prefs.lastSeq) prefs.lastSeq = it }
        }

        override suspend fun onSessionEnded(code: String) {
            _notice.value = code
            prefs.clearSession()
            _setup.value = SetupStep.None
            _auth.value = AuthState.LoggedOut
        }

        override fun lastSeq(): Long = prefs.lastSeq
        override suspend fun accessToken(): String? = freshToken()
        override suspend fun refreshAccess(): RefreshResult = refresh(prefs.accessToken)
        override fun onState(state: ConnState) { _conn.value = state }
    }

    // ---------- lock ----------

    fun lock() {
        if (prefs.loggedIn && prefs.passwordVerifier != null) {
            prefs.locked = true
            _auth.value = AuthState.Locked
        }
    }

    suspend fun unlock(password: String): UnlockResult {
        val rec = prefs.passwordVerifier ?: return UnlockResult.Ok.also { _auth.value = AuthState.Unlocked }
        val wait = throttledUntil - System.currentTimeMillis()
        if (wait > 0) return UnlockResult.Throttled(((wait + 999) / 1000).toInt())
        if (unlockBlock(password, rec)) {
            prefs.failedUnlocks = 0
            prefs.locked = false
            _auth.value = AuthState.Unlocked
            return UnlockResult.Ok
        }
        val failed = prefs.failedUnlocks + 1
        prefs.failedUnlocks = failed
        if (failed >= MAX_UNLOCK_ATTEMPTS) {
            wipeLocal()
            _auth.value = AuthState.LoggedOut
            return UnlockResult.Wiped
        }
        if (failed >= THROTTLE_AFTER) {
            throttledUntil = System.currentTimeMillis() + THROTTLE_SECONDS * 1000L
            return UnlockResult.Throttled(THROTTLE_SECONDS)
        }
        return UnlockResult.Wrong(MAX_UNLOCK_ATTEMPTS - failed)
    }

    fun setLockTimeout(ms: Long) { prefs.lockTimeoutMs = ms }

    /** The next trip out of the app (a picker, the camera) does not count as leaving it. */
    fun beginExternal() { external = true }

    fun onBackground() {
        prefs.backgroundAt = if (external) 0L else System.currentTimeMillis()
    }

    fun onForeground() {
        val away = prefs.backgroundAt
        prefs.backgroundAt = 0L
        external = false
        val timeout = lockTimeoutMs
        if (away > 0 && timeout > 0 && timeout != Long.MAX_VALUE && System.currentTimeMillis() - away >= timeout) lock()
        if (prefs.loggedIn) ws.reconnectNow()
    }

    suspend fun verifyPasswordLocal(password: String): Boolean =
        prefs.passwordVerifier?.let { verifyPasswordLocal(password, it) } ?: false

    // ---------- setup and passwords ----------

    private fun setSetup(step: SetupStep) {
        prefs.setupStage = step.ordinal
        _setup.value = step
    }

    /** Setup's password step: the server password changes when [current] is given, the local one always. */
    suspend fun setupChangePassword(current: String?, newPassword: String) {
        if (current != null) withAuth { api.changePassword(it, current, newPassword) }
        prefs.passwordVerifier = setupChangePasswordBlock(newPassword)
        setSetup(SetupStep.Encrypt)
    }

    suspend fun changePassword(current: String, newPassword: String) {
        withAuth { api.changePassword(it, current, newPassword) }
        prefs.passwordVerifier = createPasswordRecord(newPassword)
    }

    /** Setup's encryption step: identity and pre-keys made and published. */
    suspend fun setupWork() {
        try { crypto.syncKeys() } catch (_: Exception) {}
    }

    fun completeSetup() {
        prefs.setupDoneFor = prefs.userId
        setSetup(SetupStep.None)
    }

    // ---------- licence, update, push ----------

    fun licenseDaysLeft(): Int? {
        val exp = prefs.licenseExpires.ifEmpty { return null }
        val at = runCatching { Instant.parse(exp).toEpochMilli() }.getOrNull() ?: return null
        return Math.floorDiv(at - System.currentTimeMillis() + 86_399_999, 86_400_000).toInt()
    }

    suspend fun refreshLicense(): Int? {
        prefs.licenseExpires = withAuth { api.me(it) }.license_expires_at
        return licenseDaysLeft()
    }

    suspend fun checkUpdate(): UpdateInfo {
        val r = request("update")
        return UpdateInfo((r.long("code") ?: 0L).toInt(), r.str("name") ?: "", r.str("url") ?: "", r.str("notes") ?: "")
    }

    suspend fun sendPushToken(token: String, force: Boolean) {
        if (!force && prefs.pushTokenSent == token) return
        withAuth { api.registerPushToken(it, token) }
        prefs.pushTokenSent = token
    }

    // ---------- settings ----------

    fun setThemeMode(m: Int) { prefs.themeMode = m }
    fun setBgStyle(b: Int) { prefs.bgStyle = b }
    fun permsDone() = prefs.permsDone
    fun setPermsDone() { prefs.permsDone = true }

    // ---------- wipe ----------

    private fun admin() = ComponentName(context, AdminReceiver::class.java)
    private fun policy() = context.getSystemService(DevicePolicyManager::class.java)

    fun phoneWipeEnabled(): Boolean = policy()?.isAdminActive(admin()) == true
    fun wipeDiag(): String = prefs.wipeDiag

    /** Local data, keys, files and settings gone (the caller then shows the logged-out state). */
    private suspend fun wipeLocal() = withContext(Dispatchers.IO) {
        ws.stop()
        crypto.engine.wipe()
        db.clearAllTables()
        context.filesDir.listFiles()?.forEach { it.deleteRecursively() }
        context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
        prefs.wipeAll()
        throttledUntil = 0L
        _setup.value = SetupStep.None
    }

    /** The server's wipe order: local wipe, acknowledgement, then the whole phone where allowed. */
    private suspend fun remoteWipe() {
        val token = freshToken()
        wipeLocal()
        val ack = runCatching { if (token != null) api.wipeAck(token) }.isSuccess
        val device = phoneWipeEnabled()
        prefs.wipeDiag = "remote wipe ${Instant.now()}: local ok, ack ${if (ack) "sent" else "failed"}, device ${if (device) "wiped" else "not admin"}"
        _auth.value = AuthState.LoggedOut
        if (device) policy()?.wipeData(0)
    }
}
