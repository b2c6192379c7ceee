/*
 * Runs the app's Repository end to end under Robolectric against a stub server, covering login and
 * token expiry, first-run setup, local lock and unlock throttling, the wipe after too many wrong
 * passwords, session replacement by another device, an admin-triggered remote wipe and push-token
 * upload. Devices.install sets up the device and the shared app once for the class. Each test gets
 * a new StubServer whose access tokens last two seconds, so expiry can be reached with a short
 * sleep. Tests run inside runBlocking, and await bounds every wait on a flow so that a state
 * change that never comes fails the test instead of hanging it.
 */
package app.obroria

import app.obroria.data.Api
import app.obroria.data.ConversationEntity
import app.obroria.data.DeviceInfo
import app.obroria.service.PushService
import app.obroria.stub.StubServer
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Repository as ObroriaApp builds it, against the server stand-in (fresh server state per test). */
@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    companion object {
        /**
         * Runs once before any test because every test shares the single Devices.app instance.
         */
        @BeforeClass @JvmStatic fun device() = Devices.install()
    }

    private lateinit var server: StubServer
    /**
     * A getter rather than a stored value, so each access reads whatever Devices.app currently
     * holds.
     */
    private val repo get() = Devices.app

    /**
     * ttl = 2 gives the short token lifetime that the first test sleeps past.
     */
    @Before fun start() { server = Devices.server(ttl = 2) }
    /**
     * Stopping the server after every test means the next test starts against new server state.
     */
    @After fun stop() = server.stop()

    /**
     * Caps each wait at 10 000 ms. For example, await { repo.conn.first { ... } } throws a timeout
     * if the connection never reaches the wanted state.
     */
    private fun <T> await(block: suspend () -> T): T = runBlocking { withTimeout(10_000) { block() } }
    /**
     * Posts an empty body to the stub's admin route, so admin("alice/wipe") calls
     * base/admin/users/alice/wipe. The response must be 2xx, so a trigger the server rejects fails
     * the test at this call.
     */
    private fun admin(path: String) = OkHttpClient().newCall(
        Request.Builder().url("${Devices.base}/admin/users/$path").post("".toRequestBody()).build(),
    ).execute().use { assertTrue(it.isSuccessful) }

    /**
     * The test waits for Online before sleeping, so the live connection exists when the token
     * expires. refreshLicense is called only after the token has expired and must return more than
     * 300; a null result is treated as 0 and fails.
     */
    @Test fun `log in, outlive the access token, log out`() = runBlocking {
        repo.login("alice", "correct horse 1")
        assertEquals(AuthState.Unlocked, repo.auth.value)
        assertEquals(SetupStep.Password, repo.setup.value)
        await { repo.conn.first { it == app.obroria.net.ConnState.Online } }
        Thread.sleep(2_500) // past the stand-in's 2 s access-token lifetime
        assertTrue((repo.refreshLicense() ?: 0) > 300)
        repo.logout()
        assertEquals(AuthState.LoggedOut, repo.auth.value)
        assertFalse(repo.prefs.loggedIn)
    }

    /**
     * This account starts in a state that demands its current password. After the change, setup
     * moves to Encrypt. setupWork must register keys with the server, and completeSetup moves
     * setup to None. Logging in again with the new password also lands on None, which shows that
     * completion was stored.
     */
    @Test fun `setup changes both passwords, publishes keys and is remembered`() = runBlocking {
        repo.login("carol", "purple monkey 3")
        assertTrue(repo.needsCurrentPassword)
        repo.setupChangePassword("purple monkey 3", "Purple Monkey 33")
        assertEquals(SetupStep.Encrypt, repo.setup.value)
        repo.setupWork()
        assertTrue(repo.withAuth { repo.api.keyCount(it) }.registered)
        repo.completeSetup()
        assertEquals(SetupStep.None, repo.setup.value)
        assertTrue(repo.verifyPasswordLocal("Purple Monkey 33"))
        repo.logout()
        repo.login("carol", "Purple Monkey 33")
        assertEquals(SetupStep.None, repo.setup.value)
    }

    /**
     * From a fresh count, one wrong password leaves MAX_UNLOCK_ATTEMPTS - 1 attempts, and a
     * correct one resets the count to 0. A background round preceded by beginExternal stays
     * unlocked, while a plain background round of the same length locks.
     */
    @Test fun `lock - wrong passwords counted, then throttled, and leaving the app locks after the timeout`() = runBlocking {
        repo.login("alice", "correct horse 1")
        repo.lock()
        assertEquals(AuthState.Locked, repo.auth.value)
        assertEquals(UnlockResult.Wrong(Repository.MAX_UNLOCK_ATTEMPTS - 1), repo.unlock("nope"))
        assertEquals(UnlockResult.Ok, repo.unlock("correct horse 1"))
        assertEquals(0, repo.failedUnlocks)

        repo.setLockTimeout(1)
        repo.beginExternal(); repo.onBackground(); Thread.sleep(5); repo.onForeground()
        assertEquals(AuthState.Unlocked, repo.auth.value)
        repo.onBackground(); Thread.sleep(5); repo.onForeground()
        assertEquals(AuthState.Locked, repo.auth.value)

        // Presetting the counter one below THROTTLE_AFTER means the next wrong attempt reaches the
        // threshold. It returns Throttled(THROTTLE_SECONDS), and from then on even the correct
        // password is refused.
        repo.prefs.failedUnlocks = Repository.THROTTLE_AFTER - 1
        assertEquals(UnlockResult.Throttled(Repository.THROTTLE_SECONDS), repo.unlock("nope"))
        assertTrue(repo.unlock("correct horse 1") is UnlockResult.Throttled)
        assertEquals(AuthState.Locked, repo.auth.value)
    }

    /**
     * With the counter preset to MAX_UNLOCK_ATTEMPTS - 1, one wrong password is the last one
     * allowed. It must return Wiped and log the user out.
     */
    @Test fun `the last wrong attempt wipes local data`() = runBlocking {
        repo.login("alice", "correct horse 1")
        repo.lock()
        repo.prefs.failedUnlocks = Repository.MAX_UNLOCK_ATTEMPTS - 1
        assertEquals(UnlockResult.Wiped, repo.unlock("nope"))
        assertEquals(AuthState.LoggedOut, repo.auth.value)
        assertFalse(repo.prefs.loggedIn)
    }

    /**
     * The second login uses a separate Api client and a different DeviceInfo. This device learns
     * it was replaced over its live connection, which is why the test waits for Online first.
     * Afterwards the notice reads "replaced" and the access token is gone.
     */
    @Test fun `a login on another device ends this session`() = runBlocking {
        repo.login("bob", "battery staple 2")
        await { repo.conn.first { it == app.obroria.net.ConnState.Online } }
        Api(Devices.base, OkHttpClient()).login("bob", "battery staple 2", DeviceInfo("other-phone", "m", "os", "1"))
        await { repo.auth.first { it == AuthState.LoggedOut } }
        assertEquals("replaced", repo.notice.value)
        assertNull(repo.prefs.accessToken)
    }

    /**
     * The test seeds a conversation row and a file under filesDir/media, so the wipe can be
     * checked against both the database and the disk. wipeDiag is also passed as the assertion
     * message, so a failure prints the diagnostic text.
     */
    @Test fun `a remote wipe clears local state and is acknowledged`() = runBlocking {
        repo.login("alice", "correct horse 1")
        await { repo.conn.first { it == app.obroria.net.ConnState.Online } }
        repo.dao.upsertConversation(ConversationEntity("c1", "direct", "Bob", "[]", null, 1, "hi", 0, true))
        val file = File(repo.context.filesDir, "media/x").apply { parentFile!!.mkdirs(); writeText("secret") }
        admin("alice/wipe")
        await { repo.auth.first { it == AuthState.LoggedOut } }
        assertNull(repo.dao.getConversation("c1"))
        assertFalse(file.exists())
        assertFalse(repo.prefs.loggedIn)
        assertTrue(repo.wipeDiag(), repo.wipeDiag().contains("ack sent"))
    }

    /**
     * onNewToken is delivered through a PushService built by Robolectric. The poll ends only when
     * the server holds the token and prefs.pushTokenSent records it. The server copy is then
     * cleared and the same token is offered again; it stays null, which shows the unchanged token
     * was not re-sent.
     */
    @Test fun `a new push token reaches the server, an unchanged one is not sent again`() = runBlocking {
        repo.login("alice", "correct horse 1")
        // The session is read and written under store.lock because the stub server's own threads
        // change it at the same time.
        val session = synchronized(server.store.lock) { server.store.byName("alice")!!.session!! }
        fun held() = synchronized(server.store.lock) { session.pushToken }
        Robolectric.buildService(PushService::class.java).create().get().onNewToken("tok-1")
        await { while (held() != "tok-1" || repo.prefs.pushTokenSent != "tok-1") delay(20) } // sent, and its answer back
        synchronized(server.store.lock) { session.pushToken = null }
        repo.onPushToken("tok-1", false)
        assertNull(held())
    }
}
