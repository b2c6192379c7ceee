/*
 * Drives the app's real Api and WsClient over HTTP and WebSocket against one StubServer, which is
 * started once for the class with port 0 and whose actual port is then read from server.port. Each
 * test runs inside test(), which has a 15 s limit and cancels the instance's socket scope at the
 * end. Socket tests use a Handler as the app side of the connection: it collects pushed frames,
 * records the last seq, and refreshes tokens through the same Api. The tests cover login and
 * licence refusal, access expiry and refresh-token rotation, one-time key consumption, relay with
 * replay after reconnecting, and ending a session when another device logs in.
 */
package app.obroria.net

import app.obroria.crypto.CryptoEngine
import app.obroria.crypto.InMemoryBlobStore
import app.obroria.data.Api
import app.obroria.data.ApiException
import app.obroria.data.DeviceInfo
import app.obroria.data.TokenResp
import app.obroria.data.str
import app.obroria.stub.StubServer
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import okhttp3.OkHttpClient
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app's own Api and WsClient against the server stand-in (access tokens live 2 s). */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ServerStandInTest {
    companion object {
        private lateinit var server: StubServer
        /**
         * The 2-second access lifetime lets the expiry test wait it out with delay(2_100). The
         * seed path is resolved relative to the test's working directory.
         */
        @BeforeClass @JvmStatic fun up() { server = StubServer(0, File("stubs/server/seed.json"), accessTtlSeconds = 2).start() }
        @AfterClass @JvmStatic fun down() = server.stop()
    }

    private val http = OkHttpClient()
    /**
     * This is an instance field, so it is built when JUnit constructs the test instance for each
     * test. That happens after up() has run, so server.port is already set.
     */
    private val api = Api("http://127.0.0.1:${server.port}", http)
    /**
     * SupervisorJob keeps one failing socket coroutine from cancelling the others. The scope
     * belongs to this instance and is cancelled by test() in its finally block.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun device(id: String) = DeviceInfo(id, "Pixel", "Android 15", "1.0")
    private suspend fun login(user: String, pw: String, dev: String = "dev-$user") = api.login(user, pw, device(dev))
    /**
     * Returns the caught ApiException. If block finishes normally, the AssertionError fails the
     * test. Any other exception type propagates unchanged.
     */
    private suspend fun apiError(block: suspend () -> Unit): ApiException =
        try { block(); throw AssertionError("expected ApiException") } catch (e: ApiException) { e }

    /** The app's side of a socket: pushed frames into a channel, tokens refreshed through Api. */
    private inner class Handler(var tokens: TokenResp, var seen: Long = 0) : WsHandler {
        /**
         * The channel is unbounded, so send in onFrame never suspends the client while a test is
         * not receiving.
         */
        val frames = Channel<JsonObject>(Channel.UNLIMITED)
        val state = MutableStateFlow(ConnState.Disconnected)
        /**
         * Only the first onSessionEnded code completes it, and a later call does not change the
         * awaited value.
         */
        val ended = CompletableDeferred<String>()
        override suspend fun onFrame(frame: JsonObject) {
            if (frame.str("t") == "ready") return // the client hands `ready` on too; only pushed frames are collected
            // seen is updated before the frame is queued. Once a test has received a frame, seen
            // is therefore at least that frame's seq. A frame without seq leaves seen unchanged.
            frame["seq"]?.let { seen = it.jsonPrimitive.long }; frames.send(frame)
        }
        override suspend fun onSessionEnded(code: String) { ended.complete(code) }
        override fun lastSeq() = seen
        override suspend fun accessToken() = tokens.access_token
        /**
         * On success the rotated pair replaces tokens, so later accessToken calls return the new
         * access token. An ApiException with status 0 maps to Network, and any other status maps
         * to Fatal.
         */
        override suspend fun refreshAccess() = try {
            tokens = api.refresh(tokens.refresh_token); RefreshResult.Ok
        } catch (e: ApiException) { if (e.status == 0) RefreshResult.Network else RefreshResult.Fatal }
        override fun onState(state: ConnState) { this.state.value = state }
    }

    private suspend fun connect(h: Handler) = WsClient("ws://127.0.0.1:${server.port}/v1/ws", http, scope, h).also {
        // Returns the started client once the handler reports Online. The call throws a timeout if
        // that takes longer than 5 s.
        it.start(); withTimeout(5_000) { h.state.first { s -> s == ConnState.Online } }
    }

    /**
     * The finally block cancels sockets still open on a failed or timed-out test.
     */
    private fun test(block: suspend CoroutineScope.() -> Unit) =
        try { runBlocking { withTimeout(15_000) { block() } } } finally { scope.cancel() }

    @Test fun loginAcceptsGoodPasswordRefusesWrongOneAndExpiredLicence() = test {
        val ok = login("carol", "purple monkey 3")
        assertEquals("carol", ok.user?.username)
        assertTrue(ok.user!!.license_days > 0)
        assertEquals("invalid_credentials", apiError { login("carol", "wrong") }.code)
        val expired = apiError { login("dave", "tired donkey 4") }
        assertEquals(403, expired.status)
        assertEquals("license_expired", expired.code)
    }

    @Test fun expiredAccessIsRefusedRefreshWorksOnceAndRotates() = test {
        val first = login("carol", "purple monkey 3")
        assertEquals("u-carol", api.me(first.access_token).id)
        // Waiting 2_100 ms is longer than the 2 s lifetime, so the first access token has expired.
        delay(2_100)
        assertEquals(401, apiError { api.me(first.access_token) }.status)
        val next = api.refresh(first.refresh_token)
        assertEquals("carol", api.me(next.access_token).username)
        assertNotEquals(first.refresh_token, next.refresh_token)
        // The rotated-away refresh token is now refused, so a refresh token works only once.
        assertEquals(401, apiError { api.refresh(first.refresh_token) }.status)
    }

    @Test fun keysUploadCountBundleConsumesOneTimeKeyPeekDoesNot() = test {
        val bob = login("bob", "battery staple 2")
        val alice = login("alice", "correct horse 1")
        // Five one-time keys are uploaded. A normal fetch takes one (5 → 4), a peek returns no
        // one-time key and leaves the count at 4, and u-carol, for whom this test uploaded
        // nothing, gives 404.
        val upload = CryptoEngine(InMemoryBlobStore()).buildUpload(5)
        api.putKeys(bob.access_token, upload)
        val count = api.keyCount(bob.access_token)
        assertTrue(count.registered)
        assertEquals(5, count.count)
        assertEquals(upload.identity_key, count.identity_key)

        val bundle = api.fetchBundle(alice.access_token, "u-bob")
        assertEquals(upload.identity_key, bundle.identity_key)
        assertEquals(upload.signed_prekey, bundle.signed_prekey)
        assertTrue(bundle.one_time != null && bundle.one_time in upload.one_time)
        assertEquals(4, api.keyCount(bob.access_token).count)
        assertNull(api.fetchBundle(alice.access_token, "u-bob", peek = true).one_time)
        assertEquals(4, api.keyCount(bob.access_token).count)
        assertEquals(404, apiError { api.fetchBundle(alice.access_token, "u-carol") }.status)
    }

    @Test fun relayReachesPeerAndMissedFrameIsReplayedAfterLastSeq() = test {
        val alice = Handler(login("alice", "correct horse 1"))
        val bob = Handler(login("bob", "battery staple 2"))
        val a = connect(alice)
        val b = connect(bob)
        fun relay(cid: String) = fieldsOf("conv" to "c-alice-bob", "to" to "u-bob", "cid" to cid, "body" to "hi $cid")

        val ack = a.request("relay", relay("m1"))
        assertEquals("ok", ack.str("t"))
        val got = withTimeout(5_000) { bob.frames.receive() }
        assertEquals("relay", got.str("t"))
        assertEquals("u-alice", got.str("from"))
        assertEquals("m1", got.str("cid"))
        assertEquals("hi m1", got.str("body"))
        // The last seq bob saw is captured before stopping the socket. The replacement handler
        // resumes from it.
        val seen = bob.seen
        assertTrue(seen > 0)

        b.stop()
        // m2 is relayed while bob is offline, so it can only reach bob2 as a replay.
        a.request("relay", relay("m2"))
        val bob2 = Handler(bob.tokens, seen)
        connect(bob2)
        val replay = withTimeout(5_000) { bob2.frames.receive() }
        assertEquals("m2", replay.str("cid"))
        // m2 is the single frame after seen: if seen is 7, then bob2.seen is 8. The 300 ms wait
        // with no further frame shows that m1 was not delivered again.
        assertEquals(seen + 1, bob2.seen)
        assertNull(withTimeoutOrNull(300) { bob2.frames.receive() })
    }

    @Test fun loginOnAnotherDeviceEndsTheOldOneAsReplaced() = test {
        val onA = Handler(login("alice", "correct horse 1", "device-A"))
        connect(onA)
        // A fresh access token here means a 401 below can only come from the replacement, not from
        // the 2 s expiry.
        val a = api.refresh(onA.tokens.refresh_token) // fresh access token, so a refusal below is not expiry
        val onB = login("alice", "correct horse 1", "device-B")
        assertTrue(onB.device_replaced)
        assertEquals(401, apiError { api.me(a.access_token) }.status)
        assertEquals(401, apiError { api.refresh(a.refresh_token) }.status)
        // device-A's socket is ended by the server with the code replaced.
        assertEquals("replaced", withTimeout(5_000) { onA.ended.await() })
        assertNotNull(api.me(onB.access_token))
    }
}
