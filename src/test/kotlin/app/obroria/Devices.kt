package app.obroria

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import androidx.test.core.app.ApplicationProvider
import app.obroria.net.ConnState
import app.obroria.stub.FakeAndroidKeyStore
import app.obroria.stub.StubServer
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/** Another phone in the same process: its own preferences, database and files under [tag]. */
class DeviceContext(base: Context, private val tag: String) : ContextWrapper(base) {
    override fun getApplicationContext(): Context = this
    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences = super.getSharedPreferences("$tag-$name", mode)
    override fun getDatabasePath(name: String): File = super.getDatabasePath("$tag-$name")
    override fun getFilesDir(): File = File(super.getFilesDir(), tag).apply { mkdirs() }
    override fun getCacheDir(): File = File(super.getCacheDir(), tag).apply { mkdirs() }
}

/** The stand-in server on a port known before the app starts, fresh for each test, and extra devices. */
object Devices {
    val port = ServerSocket(0).use { it.localPort }
    val base = "http://127.0.0.1:$port"
    private val made = ArrayList<Repository>()

    /** Plays the device: the keystore stand-in and the server setting, before ObroriaApp is created. */
    fun install() {
        FakeAndroidKeyStore.install()
        System.setProperty(Repository.SERVER_PROPERTY, base)
    }

    fun server(ttl: Long = 300, ring: Long = 45) =
        StubServer(port, File("stubs/server/seed.json"), accessTtlSeconds = ttl, ringTimeoutSeconds = ring).start()

    val app: Repository get() = ApplicationProvider.getApplicationContext<ObroriaApp>().repo

    fun phone(tag: String): Repository = Repository(DeviceContext(ApplicationProvider.getApplicationContext(), tag)).also { made += it }

    /** Ends every extra device's work, as if its process died. */
    fun shutdown() { made.forEach { it.scope.cancel() }; made.clear() }

    /** The first value of [flow] that is [ok]; on time-out an AssertionError with the caller's stack and the last value seen. */
    fun <T> await(flow: Flow<T>, ms: Long = 15_000, ok: (T) -> Boolean): T {
        var last: T? = null
        val found = runBlocking { withTimeoutOrNull(ms) { listOf(flow.first { last = it; ok(it) }) } }
        return (found ?: throw AssertionError("timed out after $ms ms; last value: $last")).single()
    }

    /** Alice on the app and bob on another phone, both ready, and the id of their direct chat. */
    fun aliceAndBob(): Triple<Repository, Repository, String> {
        val a = ready(app, "alice", "correct horse 1")
        val b = ready(phone("bob"), "bob", "battery staple 2")
        return Triple(a, b, await(a.conversationsAll) { l -> l.any { it.peerUsername == "bob" } }.first { it.peerUsername == "bob" }.id)
    }

    /** Logged in, keys published, setup done and online. */
    fun ready(r: Repository, user: String, password: String): Repository = r.apply {
        runBlocking { login(user, password); setupWork(); completeSetup() }
        await(conn) { it == ConnState.Online }
    }
}
