/*
 * Tests Prefs against Robolectric shared preferences with a fake Android keystore installed before
 * each test. Values written by one instance must be read back by a new one, and clearSession must
 * drop the session but keep the database key, device id and nickname. The raw XML file must
 * contain none of the written values or the listed key names in clear. The values contain SECRET
 * markers so the file can be searched for them.
 */
package app.obroria.data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.obroria.stub.FakeAndroidKeyStore
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PrefsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val org = ContactOrg(
        nicks = mapOf("u-bob" to "Bobby"), blocked = setOf("u-eve"),
        groups = listOf(ContactGroup("g1", "Work", setOf("c1", "c2"))),
    )

    /**
     * The fake keystore must be in place before any Prefs instance is built.
     */
    @Before fun keystore() = FakeAndroidKeyStore.install()

    private fun login(p: Prefs) {
        p.accessToken = "acc-SECRET-1"; p.refreshToken = "ref-SECRET-2"; p.userId = "u-alice"
        p.contactOrg = org; p.myNick = "NickSECRET"
    }

    /** Waits for apply() writes to reach the file. */
    private fun flush() = ReflectionHelpers.callStaticMethod<Unit>(Class.forName("android.app.QueuedWork"), "waitToFinish")

    /**
     * The database key is 64 lowercase hex characters in ASCII. A second instance must return the
     * same tokens, contact organisation, database key and device id.
     */
    @Test fun `values written by one instance are read by the next`() {
        val first = Prefs(ctx)
        login(first)
        val dbKey = first.databaseKey()
        val device = first.getDeviceIdentifier()
        assertTrue(String(dbKey, Charsets.US_ASCII).matches(Regex("[0-9a-f]{64}")))

        val next = Prefs(ctx)
        assertEquals(listOf("acc-SECRET-1", "ref-SECRET-2", "u-alice"), listOf(next.accessToken, next.refreshToken, next.userId))
        assertTrue(next.loggedIn)
        assertEquals(org, next.contactOrg)
        assertArrayEquals(dbKey, next.databaseKey())
        assertEquals(device, next.getDeviceIdentifier())
    }

    /**
     * After clearSession the login flag, access token and contact organisation are reset, while
     * the database key, device id and myNick remain.
     */
    @Test fun `logging out keeps the database key and device id`() {
        val p = Prefs(ctx)
        login(p)
        val dbKey = p.databaseKey()
        val device = p.getDeviceIdentifier()
        p.clearSession()
        val next = Prefs(ctx)
        assertFalse(next.loggedIn)
        assertNull(next.accessToken)
        assertEquals(ContactOrg(), next.contactOrg)
        assertArrayEquals(dbKey, next.databaseKey())
        assertEquals(device, next.getDeviceIdentifier())
        assertEquals("NickSECRET", next.myNick)
    }

    /**
     * apply() writes in the background, so flush runs before the file is read. The last check
     * requires at least one string entry, so an empty file cannot pass the plaintext test.
     */
    @Test fun `the preferences file holds no plaintext`() {
        val p = Prefs(ctx)
        login(p)
        val dbKey = String(p.databaseKey(), Charsets.US_ASCII)
        flush()
        val xml = File(ctx.applicationInfo.dataDir, "shared_prefs/obroria_secure.xml").readText()
        for (plain in listOf("SECRET", "u-alice", "Bobby", "u-eve", dbKey, "access", "contact_org", "db_key"))
            assertFalse("'$plain' stored in clear", xml.contains(plain))
        assertTrue(xml.contains("<string name="))
    }
}
