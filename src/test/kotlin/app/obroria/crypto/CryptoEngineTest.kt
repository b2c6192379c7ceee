/*
 * Exercises CryptoEngine pairwise sessions, group sender keys, identity changes and safety numbers
 * among three engines. Alice's engine keeps its state in Room, so building a second engine on the
 * same DAO reloads that state as a restart would. Pairwise sessions start from upload bundles, and
 * messages travel as "type:body" wire strings. The tests check round trips, rejection of tampered
 * and replayed messages, group key distribution and rotation, the pending-identity flow and
 * agreement of safety numbers on both sides.
 */
package app.obroria.crypto

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.obroria.data.AppDatabase
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Alice keeps her state in Room like the app; the others use the in-memory store. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CryptoEngineTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java)
        .allowMainThreadQueries().build()
    private val alice = CryptoEngine(RoomBlobStore(db.cryptoDao()))
    private val bob = CryptoEngine(InMemoryBlobStore())
    private val carol = CryptoEngine(InMemoryBlobStore())

    @After fun close() = db.close()

    /** What the server hands out for a user: the upload's keys plus one of its one-time keys. */
    private fun bundle(user: String, up: UploadDto) = BundleDto(
        user, 1, up.registration_id, up.identity_key, up.signed_prekey, up.kyber_prekey, up.one_time.firstOrNull(),
    )

    /**
     * send returns the wire string; open turns the decrypted bytes back into text.
     */
    private fun CryptoEngine.send(to: String, text: String) = encrypt(to, text.toByteArray())
    private fun CryptoEngine.open(from: String, wire: String) = String(decrypt(from, wire))

    /** Alice opens a session from Bob's bundle and both have written once. */
    private fun pair(): BundleDto {
        alice.buildUpload(2)
        // bundle passes on only the first of Bob's one-time keys; the first test checks that this
        // key was used up.
        val b = bundle("u-bob", bob.buildUpload(3))
        alice.processBundle("u-bob", b)
        assertEquals("hi bob", bob.open("u-alice", alice.send("u-bob", "hi bob")))
        assertEquals("hi alice", alice.open("u-bob", bob.send("u-alice", "hi alice")))
        return b
    }

    /**
     * Splits the wire at ':' and flips the lowest bit of the body's last byte after decoding it.
     * It then re-encodes the body and keeps the type, so the message still parses but no longer
     * authenticates.
     */
    private fun flipLastByte(wire: String): String {
        val (type, body) = wire.split(':')
        val raw = CryptoEngine.dec(body).also { it[it.size - 1] = (it[it.size - 1].toInt() xor 1).toByte() }
        return "$type:${CryptoEngine.enc(raw)}"
    }

    /**
     * The tampered copy must fail with a plain CryptoException, not a duplicate. It must also not
     * use up the message, since the untouched wire still decrypts afterwards. Decrypting that wire
     * a second time counts as a replay. The restarted engine reads Alice's session back from Room
     * and keeps talking both ways.
     */
    @Test fun `a session from the uploaded bundle carries messages both ways and survives a restart`() {
        val used = pair().one_time!!.id
        assertFalse("one-time key used up", bob.store.containsPreKey(used))
        val w = alice.send("u-bob", "second")
        val e = assertThrows(CryptoException::class.java) { bob.decrypt("u-alice", flipLastByte(w)) }
        assertFalse(e is DuplicateCipherException)
        assertEquals("second", bob.open("u-alice", w))
        assertThrows(DuplicateCipherException::class.java) { bob.decrypt("u-alice", w) }

        val restarted = CryptoEngine(RoomBlobStore(db.cryptoDao()))
        assertEquals("after restart", bob.open("u-alice", restarted.send("u-bob", "after restart")))
        assertEquals("reply", restarted.open("u-bob", bob.send("u-alice", "reply")))
    }

    /**
     * Each member gives its distribution to the others, and then each member's group message must
     * open for everyone else. Once Alice records both recipients nothing is left undistributed.
     * After rotateGroup both are listed again, returned as bob then carol even though the input
     * gave carol first. Bob cannot read the rotated key until he processes the new distribution,
     * and a pairwise wire is refused by decryptGroup.
     */
    @Test fun `group messages reach every member and a rotated key needs a new distribution`() {
        val members = mapOf("u-alice" to alice, "u-bob" to bob, "u-carol" to carol)
        for ((id, e) in members) {
            val dist = e.groupDistribution("g", id)
            members.filterKeys { it != id }.values.forEach { it.processDistribution(id, dist) }
        }
        for ((id, e) in members) {
            val w = e.encryptGroup("g", id, "from $id".toByteArray())
            members.filterKeys { it != id }.values.forEach { assertEquals("from $id", String(it.decryptGroup(id, w))) }
        }

        alice.markDistributed("g", "u-bob"); alice.markDistributed("g", "u-carol")
        assertEquals(emptyList<String>(), alice.undistributed("g", listOf("u-bob", "u-carol")))
        alice.rotateGroup("g")
        assertEquals(listOf("u-bob", "u-carol"), alice.undistributed("g", listOf("u-carol", "u-bob")))
        val dist = alice.groupDistribution("g", "u-alice")
        val w = alice.encryptGroup("g", "u-alice", "rotated".toByteArray())
        assertThrows(NoKeysException::class.java) { bob.decryptGroup("u-alice", w) }
        bob.processDistribution("u-alice", dist)
        assertEquals("rotated", String(bob.decryptGroup("u-alice", w)))
        assertThrows(CryptoException::class.java) { bob.decryptGroup("u-alice", alice.send("u-bob", "1:1")) }
    }

    /**
     * A bundle with a new identity for a peer who is known and verified throws
     * IdentityChangedException. The old identity and session are kept, and the new identity waits
     * as pending with a different safety number. Messages from the new device are refused too.
     * Accepting swaps the identity and clears the verified flag, after which the held message
     * decrypts and a reply reaches the new device.
     */
    @Test fun `a new identity of a known peer stays pending until accepted`() {
        pair()
        alice.setVerified("u-bob", true)
        val oldBob = alice.peerIdentity("u-bob")!!
        val newBob = CryptoEngine(InMemoryBlobStore())
        val up = newBob.buildUpload(1)

        assertThrows(IdentityChangedException::class.java) { alice.processBundle("u-bob", bundle("u-bob", up)) }
        assertTrue(alice.hasPendingIdentity("u-bob"))
        assertEquals(listOf("u-bob"), alice.pendingPeers())
        assertArrayEquals(oldBob, alice.peerIdentity("u-bob"))
        assertTrue(alice.hasSession("u-bob"))
        assertNotEquals(alice.safetyNumber("u-alice", "u-bob")!!.digits, alice.pendingSafetyNumber("u-alice", "u-bob")!!.digits)

        newBob.processBundle("u-alice", bundle("u-alice", alice.buildUpload(1)))
        val w = newBob.send("u-alice", "new phone")
        assertThrows(IdentityChangedException::class.java) { alice.decrypt("u-bob", w) }

        alice.acceptPendingIdentity("u-bob")
        assertFalse(alice.hasPendingIdentity("u-bob"))
        assertFalse(alice.isVerified("u-bob"))
        assertArrayEquals(newBob.identityPublic(), alice.peerIdentity("u-bob"))
        assertEquals("new phone", alice.open("u-bob", w))
        assertEquals("welcome back", newBob.open("u-alice", alice.send("u-bob", "welcome back")))
    }

    /**
     * No safety number exists before Alice knows Bob's identity. After pairing, both sides get the
     * same 60 digits, and Bob's scannable form matches. Carol's number, computed from Alice's
     * identity passed in directly, must not match the alice and bob pair.
     */
    @Test fun `both sides compute the same safety number`() {
        assertNull(alice.apply { ensureIdentity() }.safetyNumber("u-alice", "u-bob"))
        pair()
        val a = alice.safetyNumber("u-alice", "u-bob")!!
        val b = bob.safetyNumber("u-bob", "u-alice")!!
        assertEquals(a.digits, b.digits)
        assertTrue(a.digits.matches(Regex("\\d{60}")))
        assertTrue(alice.matchesScanned("u-alice", "u-bob", b.scannable))
        carol.ensureIdentity()
        assertFalse(alice.matchesScanned("u-alice", "u-bob", carol.safetyNumber("u-carol", "u-alice", alice.identityPublic())!!.scannable))
    }
}
