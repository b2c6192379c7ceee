package app.obroria

import android.graphics.Bitmap
import androidx.core.content.FileProvider
import app.obroria.Devices.await
import app.obroria.crypto.CryptoEngine
import app.obroria.crypto.FileCrypto
import app.obroria.crypto.MediaMeta
import app.obroria.data.MessageEntity
import app.obroria.data.appJson
import app.obroria.media.VoiceRecorder
import app.obroria.stub.StubServer
import java.io.File
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Attachments, voice notes and the vault, between two devices through the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MediaTest {
    companion object {
        @BeforeClass @JvmStatic fun device() = Devices.install()
    }

    private lateinit var server: StubServer
    /**
     * The server uses the default token lifetime and ring time-out.
     */
    @Before fun start() {
        server = Devices.server()
        // FileProvider caches its roots statically; each Robolectric test has a new data dir
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }
    @After fun stop() { Devices.shutdown(); server.stop() }

    private lateinit var a: Repository
    private lateinit var b: Repository
    /**
     * Stores both repositories in the fields and returns the id of their direct conversation.
     */
    private fun pair(): String = Devices.aliceAndBob().let { (x, y, conv) -> a = x; b = y; conv }

    /** A file the way a picker or the camera hands it over: a content Uri. */
    private fun shared(r: Repository, name: String, write: (File) -> Unit) =
        FileProvider.getUriForFile(r.context, "app.obroria.files", File(r.context.cacheDir, "media/$name").apply { parentFile!!.mkdirs(); write(this) })

    /**
     * The image is 40 by 30 pixels, which is what the width and height checks below expect after
     * decoding.
     */
    private fun photo(r: Repository, name: String = "photo.png") = shared(r, name) { f ->
        f.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Keeps only received messages that carry media, and waits until at least `n` of them exist.
     */
    private fun Repository.incoming(conv: String, n: Int = 1): List<MessageEntity> =
        await(messages(conv).map { l -> l.filter { !it.mine && it.media != null } }) { it.size >= n }

    /**
     * Starts the download, then waits on the database row with the same key until its media state
     * is "ready" or "bad", and returns that state.
     */
    private fun Repository.download(m: MessageEntity): String {
        downloadMedia(m)
        return await(dao.messages(m.convId)) { l -> l.first { it.key == m.key }.mstate in setOf("ready", "bad") }.first { it.key == m.key }.mstate
    }

    @Test fun `a photo is downloaded, verified and shown, and tampered ciphertext is rejected and deleted`() = runBlocking<Unit> {
        val conv = pair()
        a.sendMedia(conv, photo(a), "look", 0)
        val m = b.incoming(conv).single()
        assertEquals("look", m.body)
        assertEquals("ready", b.download(m))
        assertEquals(40, b.loadImage(m)!!.width)

        a.sendMedia(conv, photo(a, "second.png"), "", 0)
        val m2 = b.incoming(conv, 2).last()
        // The blob name comes from the message's `MediaMeta` JSON, and is used below to find the
        // server's copy on disk.
        val blob = appJson.decodeFromString(MediaMeta.serializer(), m2.media!!).blob
        // the server's copy is altered (the stand-in keeps blobs under the temp dir)
        File(System.getProperty("java.io.tmpdir")).listFiles()!!.map { File(it, blob) }.single { it.isFile }.let { f -> val bytes = f.readBytes(); bytes[bytes.size - 5] = (bytes[bytes.size - 5] + 1).toByte(); f.writeBytes(bytes) }
        // One byte near the end of the stored ciphertext was changed, so verification fails and
        // the download ends as "bad".
        assertEquals("bad", b.download(m2))
        // A rejected download leaves no media file behind.
        assertTrue(!b.hasMedia(m2))
    }

    @Test fun `an interrupted upload resumes at the server's offset, one cut off while being prepared fails`() = runBlocking<Unit> {
        val conv = pair()
        val key = FileCrypto.newKey()
        // The plaintext is large enough that a 300,000-byte first part covers only part of the
        // ciphertext.
        val plain = ByteArray(700_000) { (it % 251).toByte() }
        val cipher = File(a.context.filesDir, "tmp").apply { outputStream().use { FileCrypto.encrypt(key, plain.inputStream(), it) } }
        val token = a.prefs.accessToken!!
        // Creates the blob on the server with the full ciphertext length, as the app would before
        // uploading.
        val info = a.mediaApi.create(token, conv, cipher.length(), 0)
        // Moving the ciphertext to the app's own path for that blob id lets the resume step find
        // it.
        cipher.renameTo(a.files.cipherFile(info.id))
        // the app died after the first part reached the server
        OkHttpClient().newCall(Request.Builder().url("${Devices.base}/v1/blobs/${info.id}?offset=0").header("Authorization", "Bearer $token")
            .put(a.files.cipherFile(info.id).readBytes().copyOf(300_000).toRequestBody("application/octet-stream".toMediaType())).build()).execute().close()
        // The size field holds the plaintext length, not the ciphertext's.
        val meta = MediaMeta(CryptoEngine.enc(key), info.id, plain.size.toLong(), 0, 0, "data.bin", "application/octet-stream")
        // The row is left in the "uploading" state, as if the process died part way through.
        val m = MessageEntity("k1", null, conv, a.myId!!, "c1", "placeholder", "", null, 1, "out", "sending", false, false,
            media = appJson.encodeToString(MediaMeta.serializer(), meta), mstate = "uploading")
        a.dao.insertMessage(m)
        // another was cut off while its file was being prepared: it fails, and its caption is not sent alone
        a.dao.insertMessage(m.copy(key = "k2", cid = "c2", body = "lost", media = null, mstate = "preparing"))
        // Resumes the upload from the server's offset and handles the row that was still being
        // prepared.
        a.resendPending()
        // The unprepared message becomes "failed" and never gets a server id, so its caption alone
        // is not sent.
        assertEquals("failed" to null, a.dao.byKey("k2")!!.let { it.status to it.serverId })
        val got = b.incoming(conv).single()
        assertEquals("ready", b.download(got))
        // Decrypting the downloaded file gives back the original bytes exactly.
        assertTrue(plain.contentEquals(File(b.mediaToTemp(got, ".bin")!!.path).readBytes()))
    }

    @Test fun `a note is saved, edited and read back`() = runBlocking<Unit> {
        pair()
        a.vaultSaveNote("first draft", "Plans", null)
        val v = await(a.vaultItems) { it.isNotEmpty() }.single()
        assertEquals("first draft", a.vaultNoteText(v))
        a.vaultSaveNote("second draft", "Plans", v)
        // Saving with an existing item replaces it: the list still has one entry, but under a new
        // id.
        val v2 = await(a.vaultItems) { l -> l.size == 1 && l[0].id != v.id }.single()
        assertEquals("Plans" to "second draft", v2.name to a.vaultNoteText(v2))
    }

    @Test fun `a vault item is sent to two conversations`() = runBlocking<Unit> {
        val conv = pair()
        // The group conversation comes from the seed data, so it is present without being created
        // here.
        val group = await(a.conversationsAll) { l -> l.any { it.kind == "group" } }.first { it.kind == "group" }.id
        a.vaultAddFromUri(photo(a))
        val v = await(a.vaultItems) { it.isNotEmpty() }.single()
        assertNotNull(a.vaultImage(v))
        // One vault item is sent as separate media messages to the direct chat and to the group.
        a.vaultSend(v, listOf(conv, group))
        for (c in listOf(conv, group)) {
            val m = b.incoming(c).single()
            assertEquals("ready", b.download(m))
            assertEquals(30, b.loadImage(m)!!.height)
        }
    }

    @Test fun `a voice note from the recorder reaches the other side`() = runBlocking<Unit> {
        val conv = pair()
        val rec = VoiceRecorder(a.context)
        assertTrue(rec.start())
        rec.pause(); assertEquals(0, rec.level()); rec.resume()
        // Lets recording time pass, so the clip's duration clears the 800 ms check below.
        Thread.sleep(900)
        // the device's recorder would have written the clip by now
        (VoiceRecorder::class.java.getDeclaredField("file").apply { isAccessible = true }.get(rec) as File).writeBytes(ByteArray(2_000) { 7 })
        val clip = rec.stop()!!
        assertTrue(clip.durMs >= 800)
        a.sendMedia(conv, clip.uri, "", 0, clip.durMs)
        val m = b.incoming(conv).single()
        assertEquals("ready", b.download(m))
        // The metadata size equals the 2,000 bytes written into the clip.
        assertEquals(2_000L, appJson.decodeFromString(MediaMeta.serializer(), m.media!!).size)
    }
}
