package app.obroria

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.test.core.app.ApplicationProvider
import app.obroria.Devices.await
import app.obroria.Devices.ready
import app.obroria.call.CallPhase
import app.obroria.data.Api
import app.obroria.data.DeviceInfo
import app.obroria.stub.StubServer
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/** Calls between two devices through the stand-in's broker, on the WebRTC stand-in. */
@RunWith(RobolectricTestRunner::class)
class CallsTest {
    companion object {
        @BeforeClass @JvmStatic fun device() = Devices.install()
    }

    private lateinit var server: StubServer
    @Before fun start() { server = Devices.server(ring = 2) }
    /**
     * Devices are stopped before the server, so their scopes are cancelled before its port closes.
     */
    @After fun stop() { Devices.shutdown(); server.stop() }

    private lateinit var a: Repository
    private lateinit var b: Repository
    /**
     * Stores both repositories in the fields and returns the id of their direct conversation.
     */
    private fun pair(): String = Devices.aliceAndBob().let { (x, y, conv) -> a = x; b = y; conv }
    /**
     * Waits until the call state reaches phase `p`; with `p` null it waits until there is no call
     * at all.
     */
    private fun Repository.phase(p: CallPhase?) = await(calls.ui) { it?.phase == p }

    /** The devices' one front camera (Robolectric's CameraManager starts with none). */
    private fun camera(on: Boolean) {
        val cameras = shadowOf(ApplicationProvider.getApplicationContext<Context>().getSystemService(CameraManager::class.java))
        // Removing camera "0" leaves the shadow with no camera, which is how the failure test
        // makes opening one impossible.
        if (!on) { cameras.removeCamera("0"); return }
        val front = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        cameras.addCamera("0", front)
    }

    @Test fun `a video call rings, is accepted, toggles and is hung up on both sides`() {
        val conv = pair()
        camera(true)
        a.calls.start(conv, true)
        assertTrue(b.phase(CallPhase.Ringing)!!.incoming)
        b.calls.accept()
        val ui = a.phase(CallPhase.Active)!!
        assertTrue(ui.video && ui.startedAt > 0)
        b.phase(CallPhase.Active)
        a.calls.toggleMute(); a.calls.toggleSpeaker(); a.calls.toggleCamera()
        // `ui` is the snapshot taken when the call became active, so it still shows the state from
        // before the toggles.
        assertTrue(ui.speaker) // video calls start on the speaker
        // Each toggle flips its flag once: muted turns on, speaker turns off and camera turns off.
        await(a.calls.ui) { it?.muted == true && !it.speaker && !it.camOn }
        a.calls.hangup()
        a.phase(null); b.phase(null)
        // The callee's log holds exactly one entry, and it names this side as the caller.
        assertTrue(await(b.callLog) { it.isNotEmpty() }.single().let { it.caller == a.myId })
    }

    @Test fun `a video call that cannot open the camera, started or answered, is ended for the other side`() {
        val conv = pair()
        // No camera has been registered yet, so the caller's side fails before the callee can
        // answer.
        a.calls.start(conv, true) // no camera
        assertEquals("failed", await(a.calls.error) { it != null })
        // ended by the caller, not missed after the ring time-out
        assertEquals("cancelled", await(b.callLog) { it.size == 1 && it[0].endReason != null }[0].endReason)
        // `clearError` resets the error flow, so the later `await` on the callee's error sees only
        // the new failure.
        camera(true); a.calls.clearError()
        a.calls.start(conv, true)
        b.phase(CallPhase.Ringing)
        // The camera is removed after ringing starts, so only the answering side fails to open it.
        camera(false)
        b.calls.accept()
        assertEquals("failed", await(b.calls.error) { it != null })
        assertEquals("cancelled", await(a.callLog) { it.size == 2 && it[0].endReason != null }[0].endReason)
    }

    @Test fun `a second tap on call while the first is starting places one call`() {
        val conv = pair()
        // The second start arrives while the first is still being set up.
        a.calls.start(conv, false); a.calls.start(conv, false)
        b.phase(CallPhase.Ringing)
        b.calls.accept()
        a.phase(CallPhase.Active)
        // No error on the caller means the second tap neither failed nor disturbed the call that
        // was placed.
        assertNull(a.calls.error.value)
    }

    @Test fun `a rejected call ends with rejected for the caller`() {
        val conv = pair()
        a.calls.start(conv, false)
        b.phase(CallPhase.Ringing)
        b.calls.hangup()
        assertEquals("rejected", await(a.calls.error) { it != null })
        a.phase(null)
    }

    @Test fun `a session ended by the server hangs up its ringing call`() = runBlocking<Unit> {
        val conv = pair()
        a.calls.start(conv, false)
        b.phase(CallPhase.Ringing)
        // Logging the same account in from another device through the raw API makes the server end
        // b's session, and b must then drop its ringing call.
        Api(Devices.base, OkHttpClient()).login("bob", "battery staple 2", DeviceInfo("other-phone", "m", "os", "1"))
        b.phase(null)
    }

    @Test fun `calling someone who is in a call gives busy`() {
        val conv = pair()
        val c = ready(Devices.phone("carol"), "carol", "purple monkey 3")
        val cb = await(c.conversationsAll) { l -> l.any { it.peerUsername == "bob" } }.first { it.peerUsername == "bob" }.id
        a.calls.start(conv, false)
        b.phase(CallPhase.Ringing)
        // b is already ringing with a's call, so the server refuses the third user's call to b.
        c.calls.start(cb, false)
        assertEquals("busy", await(c.calls.error) { it != null })
    }

    @Test fun `an unanswered call is missed in the log, which survives a restart and hides deleted entries`() = runBlocking<Unit> {
        val conv = pair()
        a.calls.start(conv, false)
        b.phase(CallPhase.Ringing)
        // The caller gets "noanswer" once the two-second ring time-out passes.
        assertEquals("noanswer", await(a.calls.error) { it != null })
        await(b.missedCalls) { it == 1 }
        val entry = await(b.callLog) { it.isNotEmpty() }.single()
        assertFalse(entry.answered)
        Devices.shutdown()
        // The new `Repository` has the same tag, so it reads the same preferences and database as
        // the phone that was shut down.
        val b2 = Devices.phone("bob") // restarted
        await(b2.callLog) { l -> l.any { it.id == entry.id } }
        // Marking calls seen must bring the missed counter back to zero, and deleting the entry
        // must empty the restored log.
        b2.markCallsSeen()
        await(b2.missedCalls) { it == 0 }
        b2.deleteCalls(setOf(entry.id))
        await(b2.callLog) { it.isEmpty() }
    }
}
