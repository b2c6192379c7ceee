package app.obroria

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import app.obroria.stub.FakeAndroidKeyStore
import app.obroria.stub.StubServer
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.internal.TextListener
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Starts the app on its host (Robolectric) from a command line: the server stand-in on loopback,
 * then ObroriaApp and MainActivity; prints the texts on screen and saves a PNG. tools/run-app.sh
 */
object AppMain {
    @JvmStatic
    fun main(args: Array<String>) {
        // Port 0 lets the OS choose a free port, and `server.port` then reports the one actually
        // bound, which the next line publishes.
        val server = StubServer(System.getProperty("obroria.port", "0").toInt(), File("stubs/server/seed.json")).start()
        System.setProperty(Repository.SERVER_PROPERTY, "http://127.0.0.1:${server.port}")
        FakeAndroidKeyStore.install() // the device's keystore
        // `TextListener` prints the run's failures and summary to stdout.
        val result = JUnitCore().apply { addListener(TextListener(System.out)) }.run(AppSession::class.java)
        server.stop()
        // The exit code is 0 only if the session test passed, and `exitProcess` also ends any
        // threads the run left behind.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppSession {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun session() {
        // plays the OS: services the app asked to start are created
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Drains the started-service queue: Robolectric records `startService` calls without
        // running them, so each one is built, created and given one start command. Services
        // started along the way join the queue and are picked up on later passes.
        while (true) {
            val i = shadowOf(app).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildService(Class.forName(i.component!!.className) as Class<android.app.Service>, i).create().startCommand(0, 1)
        }
        rule.waitForIdle()
        println("=== on screen ===")
        // The unmerged tree keeps each `Text` node separate, so texts that a parent merges are
        // still printed one per line.
        rule.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            fun walk(n: androidx.compose.ui.semantics.SemanticsNode) {
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
                n.children.forEach { walk(it) }
            }
            walk(root)
        }
        val view = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Drawing happens on the UI thread into a bitmap sized to the decor view, as laid out for
        // the configured screen qualifiers.
        rule.runOnUiThread { view.draw(Canvas(bmp)) }
        // The path is relative to the working directory, and its folder is created on first use.
        val out = File("target/screenshots/app.png").apply { parentFile.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
    }
}
