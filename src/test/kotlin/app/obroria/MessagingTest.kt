package app.obroria

import app.obroria.Devices.await
import app.obroria.Devices.ready
import app.obroria.data.MessageEntity
import app.obroria.stub.StubServer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** End-to-end messaging between Repositories on separate data, through the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    companion object {
        @BeforeClass @JvmStatic fun device() = Devices.install()
    }

    private lateinit var server: StubServer
    /**
     * The server uses the default token lifetime and ring time-out.
     */
    @Before fun start() { server = Devices.server() }
    @After fun stop() { Devices.shutdown(); server.stop() }

    private fun alice() = ready(Devices.app, "alice", "correct horse 1")
    /**
     * Each tag is a separate phone: reusing a tag reuses its stored data, while a new tag starts
     * fresh with new keys.
     */
    private fun bob(tag: String = "bob") = ready(Devices.phone(tag), "bob", "battery staple 2")

    /**
     * Waits for an active conversation of this kind, optionally matching a title, and returns its
     * id.
     */
    private fun Repository.conv(kind: String, title: String? = null) =
        await(conversationsAll) { l -> l.any { it.kind == kind && (title == null || it.title == title) && it.dstate == "active" } }
            .first { it.kind == kind && (title == null || it.title == title) && it.dstate == "active" }.id
    private fun Repository.direct(peer: String) =
        await(conversationsAll) { l -> l.any { it.peerUsername == peer && it.dstate == "active" } }.first { it.peerUsername == peer }.id
    private fun Repository.inbox(conv: String): Flow<List<MessageEntity>> = messages(conv).map { l -> l.filter { !it.mine } }
    /**
     * Returns the whole received list as soon as any message has this body, so callers using
     * `.single()` also check nothing else arrived.
     */
    private fun Repository.received(conv: String, text: String) = await(inbox(conv)) { l -> l.any { it.body == text } }

    @Test fun `a message both ways one to one, with unread count and a reply quote`() = runBlocking<Unit> {
        val a = alice(); val b = bob()
        a.sendMessage(a.direct("bob"), "hi bob", null, 0)
        val conv = b.direct("alice")
        // Both sides use the same id for their direct conversation, so the conversation id found
        // on b also works on a.
        val got = b.received(conv, "hi bob").single()
        assertEquals(1, await(b.conversationsAll) { l -> l.any { it.id == conv && it.unread == 1 } }.first { it.id == conv }.unread)
        // `single()` checks that a's conversation holds only the one message it sent, now marked
        // as sent.
        assertEquals("sent", await(a.messages(conv)) { l -> l.any { it.status == "sent" } }.single().status)
        // Opening the conversation marks its messages read, which brings the unread count back to
        // zero.
        b.setOpenConversation(conv)
        await(b.conversationsAll) { l -> l.first { it.id == conv }.unread == 0 }
        b.sendMessage(conv, "hi alice", got.serverId, 0)
        // The quoted message's server id is delivered as `replyTo` on the other side.
        assertEquals(got.serverId, a.received(conv, "hi alice").single().replyTo)
    }

    @Test fun `a group of three gets every member's messages`() = runBlocking<Unit> {
        val a = alice(); val b = bob(); val c = ready(Devices.phone("carol"), "carol", "purple monkey 3")
        // Only the sender looks the group up by title; the others match it by kind alone.
        a.sendMessage(a.conv("group", "Acme"), "hello all", null, 0)
        b.received(b.conv("group"), "hello all"); c.received(c.conv("group"), "hello all")
        c.sendMessage(c.conv("group"), "hi from carol", null, 0)
        a.received(a.conv("group"), "hi from carol"); b.received(b.conv("group"), "hi from carol")
    }

    @Test fun `an offline recipient gets the message when it reconnects`() = runBlocking<Unit> {
        val a = alice(); bob()
        // Cancelling the phone's scope stops its work, so the message waits on the server until a
        // new repository connects.
        Devices.shutdown() // bob's phone is off
        a.sendMessage(a.direct("bob"), "while you were away", null, 0)
        await(a.messages(a.direct("bob"))) { l -> l.any { it.status == "sent" } }
        val b = Devices.phone("bob") // switched on again: same data, new process
        b.received(b.direct("alice"), "while you were away")
    }

    @Test fun `an invite is accepted or declined by the other side`() = runBlocking<Unit> {
        val a = alice(); val c = ready(Devices.phone("carol"), "carol", "purple monkey 3")
        // Opening a direct chat with someone new creates it in the "pending" state until the other
        // side responds.
        val id = a.openDirect("carol")
        assertEquals("pending", a.conversation(id).let { f -> await(f) { it != null }!!.dstate })
        val inv = await(c.conversationsAll) { l -> l.any { it.id == id } }.first { it.id == id }
        // The invite shows up on the other side as pending, with the inviter recorded as the one
        // who set that state.
        assertTrue(inv.dstate == "pending" && inv.stateBy == a.myId)
        c.respondInvite(id, false)
        await(a.conversationsAll) { l -> l.any { it.id == id && it.dstate == "declined" } }
        // Opening the chat again after a decline makes the same conversation id pending again.
        a.openDirect("carol")
        await(c.conversationsAll) { l -> l.any { it.id == id && it.dstate == "pending" } }
        c.respondInvite(id, true)
        await(a.conversationsAll) { l -> l.any { it.id == id && it.dstate == "active" } }
        a.sendMessage(id, "welcome", null, 0)
        c.received(id, "welcome")
    }

    @Test fun `delete for everyone leaves a tombstone on both sides`() = runBlocking<Unit> {
        val a = alice(); val b = bob()
        val conv = a.direct("bob")
        a.sendMessage(conv, "oops", null, 0)
        b.received(conv, "oops")
        // Waits for the sent message to have a server id, since deleting for everyone acts on the
        // server's copy.
        a.deleteForAll(await(a.messages(conv)) { l -> l.any { it.serverId != null } }.single())
        // Both sides keep a single row with no body and the "burn" state, rather than removing it.
        for (r in listOf(a, b)) await(r.messages(conv)) { l -> l.single().let { it.dstate == "burn" && it.body == null } }
    }

    @Test fun `a burn-after-read message disappears once read and its time is up`() = runBlocking<Unit> {
        val a = alice(); val b = bob()
        val conv = a.direct("bob")
        a.sendMessage(conv, "read me once", null, 1)
        val m = b.received(conv, "read me once").single()
        assertEquals(1, m.burn)
        b.sweepBurns()
        // The message is still unread, so no countdown has started and the sweep keeps it.
        assertEquals(1, b.dao.messagesOnce(conv).size) // unread: no countdown yet
        b.setOpenConversation(conv)
        // Opening the conversation marks the message read, and the wait lets its countdown run out
        // before the next sweep.
        Thread.sleep(1_200)
        b.sweepBurns()
        assertTrue(b.dao.messagesOnce(conv).isEmpty())
    }

    @Test fun `a changed key of a verified contact raises an alert and holds messages until accepted`() = runBlocking<Unit> {
        val a = alice(); bob()
        val conv = a.direct("bob")
        val bobId = a.peer(a.dao.getConversation(conv)!!)!!.user_id
        // A session with the contact is set up first so that there is a stored identity key to
        // verify.
        assertTrue(a.crypto.ensureSession(bobId))
        a.setVerified(bobId, true)
        Devices.shutdown()
        // The new tag starts with empty data, so this phone publishes a new identity key for the
        // same account.
        val b2 = bob("bob-new-phone") // reinstalled: a new identity key
        a.sendMessage(conv, "second", null, 0)
        await(a.identityAlerts) { bobId in it }
        // Until the new key is accepted, messages to the verified contact are marked failed
        // instead of being sent.
        await(a.messages(conv)) { l -> l.any { it.body == "second" && it.status == "failed" } }
        assertTrue(a.acceptNewIdentity(bobId).isSuccess)
        // After the new key is accepted, the held message reaches the new phone.
        b2.received(b2.direct("alice"), "second")
    }
}
