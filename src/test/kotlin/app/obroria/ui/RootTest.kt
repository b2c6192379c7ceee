/*
 * Runs the whole root flow in one test, each step acting on the screen the last one left: wrong
 * then right sign-in, password-setup checks, skipped permissions, a forced auto-lock and unlock,
 * then settings.
 */
package app.obroria.ui

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import app.obroria.Devices
import app.obroria.MainActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The root UI through MainActivity: sign-in, setup, permissions, the chats, lock and settings. */
@RunWith(RobolectricTestRunner::class)
class RootTest : UiTest() {

    private fun field(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)
    /**
     * Matching on text plus a click action skips a label with the same text, and the node is
     * scrolled into view before the click.
     */
    private fun button(text: String) = rule.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    private fun signIn(password: String) {
        shows("Sign in")
        field("Username", "alice"); field("Password", password)
        button("Sign in")
    }

    // One activity per class: Robolectric keeps a finished test's Compose root registered.
    @Test fun `sign-in, setup, permissions, chats, auto-lock and unlock, and the theme and usage chart in settings`() {
        signIn("wrong one")
        shows("Wrong username or password")
        field("Password", "correct horse 1"); button("Sign in")
        shows("Set your password")
        field("Current password", "correct horse 1")
        field("New password", "weak"); field("Repeat password", "weak")
        button("Continue"); shows("The password is too weak")
        field("New password", "Correct Horse 12"); field("Repeat password", "Correct Horse 1x")
        button("Continue"); shows("The passwords do not match")
        field("Repeat password", "Correct Horse 12")
        button("Continue")
        shows("Permissions")
        button("Skip")
        shows("Acme") // alice's group, from the server

        // idleFor advances Robolectric's main-looper clock two seconds, past the 1 000 ms timeout
        // that the interaction starts, so a delayed lock can run.
        Devices.app.setLockTimeout(1_000)
        rule.runOnUiThread { rule.activity.onUserInteraction() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        shows("Locked")
        field("Password", "correct horse 1"); button("Unlock")
        // One wrong try leaves 9, so 10 attempts are allowed, and the old sign-in password no
        // longer opens the app.
        shows("Wrong password. 9 attempts left")
        field("Password", "Correct Horse 12"); button("Unlock")
        shows("Acme")

        rule.onNodeWithContentDescription("Settings").performClick()
        // a tap on the usage chart just above an hour label picks that hour's point
        button("Day")
        // Touch coordinates are relative to the "18" label, so its centre x and a y 40 dp above
        // its top land on the chart over that hour.
        rule.onNode(hasText("18")).performScrollTo().performTouchInput { click(Offset(centerX, -40.dp.toPx())) }
        shows("18  ·")
        button("Dark")
        // Waits for the in-memory theme mode, then checks that the same value reached the app's
        // stored setting.
        rule.waitUntil(5_000) { ThemeState.mode == 2 }
        assertEquals(2, Devices.app.themeMode)
    }
}
