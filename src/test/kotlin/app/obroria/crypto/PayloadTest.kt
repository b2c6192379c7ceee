/*
 * Tests Payload's JSON envelopes: text, hello and sender-key distributions must parse back, and
 * malformed input must become Unknown. Media metadata and contact cards are validated so that one
 * bad field drops the whole message, while names, mime types and display names are cleaned rather
 * than refused. Most checks build a message with Payload.text and parse it back, so they test what
 * a receiver would get.
 */
package app.obroria.crypto

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class PayloadTest {
    /**
     * A valid baseline with a 32-byte key, a lowercase UUID blob and in-range size and dimensions.
     * Each bad case below changes a single field of it.
     */
    private val media = MediaMeta(
        key = CryptoEngine.enc(ByteArray(32) { it.toByte() }),
        blob = "0f8fad5b-d9cb-469f-a165-70867728950e",
        size = 1234, w = 640, h = 480, name = "photo.jpg", mime = "image/jpeg",
    )

    private fun parse(json: String) = Payload.parse(json.toByteArray())
    private fun sent(m: MediaMeta? = null, card: ContactCard? = null, burn: Int = 0) =
        Payload.parse(Payload.text("hi", m, burn, card))

    /**
     * Burn values are clamped: Int.MAX_VALUE becomes MAX_BURN, -5 becomes 0, and the string "12"
     * is read as 12.
     */
    @Test fun `text, hello and key distribution messages parse back`() {
        assertEquals(Payload.Text("hi", media, 30, ContactCard("bob", "Bob")), sent(media, ContactCard("bob", "Bob"), 30))
        assertEquals(Payload.Text("hi", burn = Payload.MAX_BURN), sent(burn = Int.MAX_VALUE))
        assertEquals(Payload.Text("x", burn = 0), parse("""{"v":1,"k":"text","text":"x","burn":-5}"""))
        assertEquals(Payload.Text("x", burn = 12), parse("""{"v":1,"k":"text","text":"x","burn":"12"}"""))
        assertEquals(Payload.Hello, Payload.parse(Payload.hello()))
        val skdm = Payload.parse(Payload.skdm("g1", byteArrayOf(1, 2, 3))) as Payload.Skdm
        assertEquals("g1", skdm.conv)
        assertArrayEquals(byteArrayOf(1, 2, 3), skdm.data)
    }

    /**
     * The inputs cover empty input, text that is not JSON, a JSON array, a missing or non-string
     * "k", an unknown kind, and an skdm whose data will not decode.
     */
    @Test fun `malformed envelopes are ignored`() {
        for (raw in listOf("", "not json", "[1,2]", """{"v":1}""", """{"k":7,"text":"x"}""", """{"k":"other"}""", """{"k":"skdm","d":"%%%"}"""))
            assertEquals(raw, Payload.Unknown, parse(raw))
    }

    /**
     * Any one invalid media field turns the whole message into Unknown rather than text without
     * media. A size equal to MAX_MEDIA is accepted and one more is refused.
     */
    @Test fun `a message with invalid media metadata is dropped whole`() {
        val bad = listOf(
            media.copy(key = CryptoEngine.enc(ByteArray(31))),
            media.copy(key = CryptoEngine.enc(ByteArray(33))),
            media.copy(key = "not base64!"),
            media.copy(blob = "../../etc/passwd"),
            media.copy(blob = media.blob.uppercase()),
            media.copy(size = Payload.MAX_MEDIA + 1),
            media.copy(size = -1),
            media.copy(w = -1),
            media.copy(h = 100_001),
        )
        for (m in bad) assertEquals(m.toString(), Payload.Unknown, sent(m))
        assertEquals(Payload.Text("hi", media.copy(size = Payload.MAX_MEDIA)), sent(media.copy(size = Payload.MAX_MEDIA)))
    }

    @Test fun `media name and type are sanitised`() {
        val name = "..\\dir/sub\\ev\u0000il\n" + "x".repeat(200) + ".png"
        val got = (sent(media.copy(name = name, mime = "IMAGE/PNG")) as Payload.Text).media!!
        assertEquals("evil" + "x".repeat(116), got.name)
        assertEquals("image/png", got.mime)
        for (mime in listOf("text/html; charset=utf-8", "image", "a/b/c", ""))
            assertEquals("application/octet-stream", (sent(media.copy(mime = mime)) as Payload.Text).media!!.mime)
    }

    /**
     * The refused usernames contain an uppercase letter, or have only 2 characters, a leading
     * hyphen, a space, 33 characters, or are empty. The display name is trimmed, stripped of the
     * bell character and cut to 60 characters: "Bob " plus 56 y's.
     */
    @Test fun `contact cards need a valid username and get a clean name`() {
        for (u in listOf("Bob", "ab", "-bob", "bob smith", "b".repeat(33), ""))
            assertEquals(u, Payload.Unknown, sent(card = ContactCard(u, "x")))
        val got = (sent(card = ContactCard("bob.s_1", "  B\u0007ob " + "y".repeat(80))) as Payload.Text).card
        assertEquals(ContactCard("bob.s_1", "Bob " + "y".repeat(56)), got)
    }
}
