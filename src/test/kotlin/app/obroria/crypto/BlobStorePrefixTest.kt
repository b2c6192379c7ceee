/*
 * Runs one prefix scenario against both BlobStore implementations, InMemoryBlobStore and
 * RoomBlobStore over a new in-memory Room database. Both must give identical results for id
 * listing and prefix deletion.
 */
package app.obroria.crypto

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.obroria.data.AppDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** RoomBlobStore must answer prefix queries exactly like InMemoryBlobStore. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BlobStorePrefixTest {
    /**
     * allowMainThreadQueries is needed because the DAO is called straight from the test thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java)
        .allowMainThreadQueries().build()
    private val stores = listOf(InMemoryBlobStore(), RoomBlobStore(db.cryptoDao()))

    @After fun close() = db.close()

    /**
     * Every listed id goes into namespace "n". The extra "abz" lives in "other" yet also starts
     * with "ab", so a store that ignored the namespace would show it in the "n" results.
     */
    private fun seeded(s: BlobStore, vararg ids: String) = s.apply {
        ids.forEach { put("n", it, byteArrayOf(1)) }
        put("other", "abz", byteArrayOf(2))
    }

    private fun ids(s: BlobStore, prefix: String) = s.ids("n", prefix).toSet()

    /**
     * "ab" matches "ab" and "abc" but not "xab", so only leading characters count, and an empty
     * prefix matches every id. Deleting with "" empties "n", while "other" keeps its byte 2.
     */
    @Test fun `ids and deletePrefix match leading characters within one namespace`() {
        for (s in stores) {
            val name = s.javaClass.simpleName
            seeded(s, "ab", "abc", "xab", "b")
            assertEquals(name, setOf("ab", "abc"), ids(s, "ab"))
            assertEquals(name, setOf("ab", "abc", "xab", "b"), ids(s, ""))
            s.deletePrefix("n", "ab")
            assertEquals(name, setOf("xab", "b"), ids(s, ""))
            assertEquals(name, listOf("abz"), s.ids("other", "ab"))
            s.deletePrefix("n", "")
            assertEquals(name, emptySet<String>(), ids(s, ""))
            assertEquals(name, 2.toByte(), s.get("other", "abz")!![0])
        }
    }
}
