package app.obroria.ui

import android.graphics.Bitmap
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.FileProvider
import app.obroria.Devices
import app.obroria.MainActivity
import app.obroria.Repository
import app.obroria.stub.StubServer
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule

/** What the screen tests share: MainActivity under Compose ui-test, the stand-in server, alice with bob's phone, finders. */
abstract class UiTest {
    companion object {
        @BeforeClass @JvmStatic fun device() = Devices.install()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var server: StubServer
    @Before fun start() {
        server = Devices.server()
        // FileProvider caches its roots statically; each Robolectric test has a new data dir
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }
    @After fun stop() { Devices.shutdown(); server.stop() }

    /** [unmerged]: also what a merging parent (a bubble, the viewer) hides in the merged tree. */
    protected fun exists(m: SemanticsMatcher, unmerged: Boolean = false) = rule.onAllNodes(m, useUnmergedTree = unmerged).fetchSemanticsNodes().isNotEmpty()
    protected fun waitFor(m: SemanticsMatcher, unmerged: Boolean = false) = rule.waitUntil(20_000) { exists(m, unmerged) }
    protected fun shows(text: String) = waitFor(hasText(text, substring = true))
    protected fun tap(m: SemanticsMatcher) { waitFor(m and hasClickAction()); rule.onAllNodes(m and hasClickAction()).onFirst().performClick() }
    protected fun tap(text: String) = tap(hasText(text))
    protected fun icon(desc: String) = tap(hasContentDescription(desc))
    protected fun longPress(text: String) = rule.onAllNodesWithText(text).onFirst().performTouchInput { longClick() }

    /** photo.png, a 40×30 PNG shared through the app's FileProvider, for bob to send. */
    protected fun photo(r: Repository) =
        FileProvider.getUriForFile(r.context, "app.obroria.files", File(r.context.cacheDir, "media/photo.png").apply {
            parentFile!!.mkdirs()
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        })

    /** Alice signed in on the test (main) thread and past the permission screen, bob's phone online, and their chat's id. */
    protected fun aliceAndBob(): Triple<Repository, Repository, String> {
        shows("Sign in")
        val both = Devices.aliceAndBob()
        both.first.run { setPermsDone(); setLockTimeout(Long.MAX_VALUE) } // the tests outlast the auto-lock
        shows("Skip"); rule.onNode(hasText("Skip") and hasClickAction()).performScrollTo().performClick()
        return both
    }
}
