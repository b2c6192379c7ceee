/*
 * Runs ChatDao queries against an in-memory Room database. The tests cover chat-list and thread
 * ordering, unread counts, duplicate keys, send and retry status, messages still awaiting
 * decryption, burn deadlines, remote-delete tombstones, favourites, gallery, stats, search and the
 * vault. The last test builds a version 2 database by hand with raw SQLite and checks that the
 * Room migrations to version 5 keep its rows.
 */
package app.obroria.data

import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatDaoTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val db = Room.inMemoryDatabaseBuilder(ctx, AppDatabase::class.java).allowMainThreadQueries().build()
    private val dao = db.chat()

    @After fun close() = db.close()

    /**
     * Every conversation is active, with an empty preview and no unread messages, so tests set
     * only the id, the timestamp and sometimes the peer.
     */
    private fun conv(id: String, ts: Long, peer: String? = null) =
        ConversationEntity(id, "direct", "T-$id", "[]", peer, ts, "", 0, true)

    /**
     * The defaults give an incoming, sent message with a body and a server id derived from its
     * key, so each test overrides only the fields it checks.
     */
    private fun msg(
        key: String, conv: String = "c1", ts: Long = 1, dir: String = "in", kind: String = "msg",
        body: String? = "b-$key", sender: String = "u-bob", status: String = "sent",
        serverId: String? = "s-$key", downOnly: Boolean = false, burn: Int = 0,
    ) = MessageEntity(key, serverId, conv, sender, "cid-$key", kind, body, null, ts, dir, status, downOnly, false, burn = burn)

    private fun keys(l: List<MessageEntity>) = l.map { it.key }

    /**
     * touch moves c1 to the top with its preview and unread count, and messages come back in ts
     * order whatever their insert order. unreadIncoming leaves out the outgoing, downOnly and
     * placeholder rows and other conversations.
     */
    @Test fun `chat list orders by activity and threads keep their messages in time order`() = runBlocking {
        dao.upsertConversation(conv("c1", 100)); dao.upsertConversation(conv("c2", 200))
        assertEquals(listOf("c2", "c1"), dao.conversations().first().map { it.id })
        dao.touch("c1", 300, "hey", 2)
        val list = dao.conversations().first()
        assertEquals(listOf("c1", "c2"), list.map { it.id })
        assertEquals("hey" to 2, list[0].lastPreview to list[0].unread)
        dao.clearUnread("c1")
        assertEquals(0, dao.getConversation("c1")!!.unread)

        dao.insertMessage(msg("a", ts = 30)); dao.insertMessage(msg("b", ts = 10)); dao.insertMessage(msg("c", ts = 20))
        dao.insertMessage(msg("mine", ts = 40, dir = "out"))
        dao.insertMessage(msg("quiet", ts = 50, downOnly = true))
        dao.insertMessage(msg("ph", ts = 60, kind = "placeholder"))
        dao.insertMessage(msg("other", conv = "c2"))
        assertEquals(listOf("b", "c", "a", "mine", "quiet", "ph"), keys(dao.messages("c1").first()))
        assertEquals(setOf("a", "b", "c"), keys(dao.unreadIncoming("c1")).toSet())
        // The nested runBlocking is needed because assertThrows takes a non-suspending lambda.
        // Reusing key "a" must hit the primary-key constraint.
        assertThrows(SQLiteConstraintException::class.java) { runBlocking { dao.insertMessage(msg("a", body = "dup")) } }

        dao.deleteMessagesOf("c1")
        assertEquals(listOf("other"), keys(dao.messagesOnce("c2")) + keys(dao.messagesOnce("c1")))
    }

    /**
     * markSent sets the server id, status and ts 500 together. failedTo finds failed rows through
     * the conversation's peer username, and requeue puts them back to queued. A placeholder and a
     * bodiless message both count as identity problems until setDecryptedFull supplies a body and
     * stores burn 30.
     */
    @Test fun `send status, failed retries and undecrypted messages`() = runBlocking {
        dao.upsertConversation(conv("c1", 1, peer = "bob"))
        dao.insertMessage(msg("o1", dir = "out", status = "queued", serverId = null))
        dao.markSent("o1", "srv-1", "sent", 500)
        assertEquals(Triple("o1", "sent", 500L), dao.byServerId("srv-1")!!.let { Triple(it.key, it.status, it.ts) })

        dao.insertMessage(msg("o2", dir = "out", status = "queued"))
        dao.setStatus("o2", "failed")
        assertEquals(listOf("o2"), keys(dao.failedTo("bob")))
        assertTrue(dao.failedTo("nobody").isEmpty())
        dao.requeue("o2")
        assertTrue(dao.failedTo("bob").isEmpty())
        assertEquals("queued", dao.byKey("o2")!!.status)

        dao.insertMessage(msg("p", kind = "placeholder", body = null, sender = "u-carol"))
        dao.insertMessage(msg("u", body = null, sender = "u-dave"))
        assertEquals(listOf("p"), keys(dao.pending()))
        assertEquals(listOf("u"), keys(dao.undecryptedFrom("u-dave")))
        assertEquals(setOf("u-carol", "u-dave"), dao.sendersWithIdentityProblems().toSet())
        dao.setDecryptedFull("u", "hi", null, 30, null)
        assertEquals(listOf("u-carol"), dao.sendersWithIdentityProblems())
        assertEquals("hi" to 30, dao.byKey("u")!!.let { it.body to it.burn })
    }

    /**
     * startBurn on a message with burn 0 never makes it due. b1 started with 1000 is due at 1000
     * but not at 999. markDeleted, looked up by server id, clears the body and media, marks dstate
     * "burn" and mstate "none", and leaves other rows untouched.
     */
    @Test fun `burn countdown starts on demand and remote delete leaves a tombstone`() = runBlocking {
        dao.insertMessage(msg("b1", burn = 1))
        dao.insertMessage(msg("plain"))
        dao.startBurn("plain", 5)
        assertTrue(dao.dueBurns(Long.MAX_VALUE).isEmpty())
        dao.startBurn("b1", 1000)
        assertTrue(dao.dueBurns(999).isEmpty())
        assertEquals(listOf("b1"), keys(dao.dueBurns(1000)))

        dao.insertMessage(msg("m", serverId = "srv-m"))
        dao.setMedia("m", "{}", "ready")
        dao.markDeleted("srv-m")
        val t = dao.byKey("m")!!
        assertEquals(listOf("burn", null, null, "none"), listOf(t.dstate, t.body, t.media, t.mstate))
        assertEquals("b-plain", dao.byKey("plain")!!.body)
    }

    /**
     * Favourites come newest first, and a row whose flag was turned off again is left out. The
     * gallery excludes media still downloading, while statRows lists all three rows with their
     * direction. The search for "hELLO" returns only f1.
     */
    @Test fun `favourites, gallery, stats, search and vault`() = runBlocking {
        dao.insertMessage(msg("f1", ts = 10, body = "Hello there"))
        dao.insertMessage(msg("f2", ts = 20, dir = "out", body = "oh hello"))
        dao.insertMessage(msg("ph", ts = 30, kind = "placeholder", body = "hello"))
        dao.setFav("f1", true); dao.setFav("f2", true); dao.setFav("ph", true); dao.setFav("ph", false)
        assertEquals(listOf("f2", "f1"), keys(dao.favorites().first()))

        dao.setMedia("f1", "m1", "ready"); dao.setMedia("f2", "m2", "saved"); dao.setMedia("ph", "m3", "downloading")
        assertEquals(listOf("f2", "f1"), keys(dao.gallery().first()))
        assertEquals(
            setOf(StatRow(10, false, "m1"), StatRow(20, true, "m2"), StatRow(30, false, "m3")),
            dao.statRows().first().toSet(),
        )
        assertEquals(listOf("f1"), keys(dao.searchMessages("hELLO")))

        // Vault items come back by createdAt, newest first.
        dao.insertVault(VaultEntity("v1", "a.jpg", "image/jpeg", 10, "k1", 1, 1, createdAt = 100))
        dao.insertVault(VaultEntity("v2", "b.jpg", "image/jpeg", 20, "k2", 1, 1, createdAt = 200))
        assertEquals(listOf("v2", "v1"), dao.vaultItems().first().map { it.id })
        dao.deleteVault("v2")
        assertNull(dao.vaultItem("v2"))
    }

    /**
     * The file name includes nanoTime so each run creates a new database file instead of opening
     * one left by an earlier run.
     */
    @Test fun `a version 2 database migrates to 5 and keeps its rows`() {
        val name = "v2-${System.nanoTime()}.db"
        val file = ctx.getDatabasePath(name).apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL("CREATE TABLE conversations (id TEXT NOT NULL, kind TEXT NOT NULL, title TEXT NOT NULL, membersJson TEXT NOT NULL, peerUsername TEXT, lastTs INTEGER NOT NULL, lastPrev TEXT NOT NULL, unread INTEGER NOT NULL, active INTEGER NOT NULL, PRIMARY KEY(id))")
            old.execSQL("CREATE TABLE messages (key TEXT NOT NULL, serverId TEXT, convId TEXT NOT NULL, senderId TEXT NOT NULL, cid TEXT NOT NULL, kind TEXT NOT NULL, body TEXT, replyTo TEXT, ts INTEGER NOT NULL, dir TEXT NOT NULL, status TEXT NOT NULL, downOnly INTEGER NOT NULL, deleted INTEGER NOT NULL, wire TEXT, dstate TEXT NOT NULL, PRIMARY KEY(key))")
            old.execSQL("CREATE TABLE crypto_blobs (ns TEXT NOT NULL, id TEXT NOT NULL, data BLOB NOT NULL, PRIMARY KEY(ns, id))")
            old.execSQL("INSERT INTO conversations VALUES ('c1','direct','Bob','[]','bob',100,'hi',3,1)")
            old.execSQL("INSERT INTO messages VALUES ('k1','s1','c1','u-bob','cid1','msg','hi',NULL,100,'in','sent',0,0,'2:abc','ok')")
            old.execSQL("INSERT INTO crypto_blobs VALUES ('self','idpair',X'0102')")
            // Setting the SQLite user_version to 2 is what makes Room run the three migrations
            // when it opens the file.
            old.version = 2
        }
        val room = Room.databaseBuilder(ctx, AppDatabase::class.java, name).allowMainThreadQueries()
            .addMigrations(AppDatabase.MIGRATION_2_3, AppDatabase.MIGRATION_3_4, AppDatabase.MIGRATION_4_5).build()
        try {
            runBlocking {
                // The columns added by the migrations must read back with the defaults shown here,
                // while the original values survive unchanged.
                assertEquals(ConversationEntity("c1", "direct", "Bob", "[]", "bob", 100, "hi", 3, true, "active", "", 0),
                    room.chat().getConversation("c1"))
                assertEquals(MessageEntity("k1", "s1", "c1", "u-bob", "cid1", "msg", "hi", null, 100, "in", "sent",
                    false, false, "2:abc", "ok", null, 0, 0, "none", null, false), room.chat().byKey("k1"))
                assertArrayEquals(byteArrayOf(1, 2), room.cryptoDao().get("self", "idpair"))
                // A vault insert after migration shows that the migrations create a usable vault
                // table.
                room.chat().insertVault(VaultEntity("v", "n", "image/png", 1, "k", 1, 1, 1))
                assertEquals(listOf("v"), room.chat().vaultItems().first().map { it.id })
            }
        } finally { room.close() }
    }
}
