package app.obroria.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import app.obroria.Devices
import app.obroria.Lang
import app.obroria.MainActivity
import app.obroria.stub.StubServer
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each UI language picked in Settings: after the activity recreates, the labels are in it. */
@RunWith(RobolectricTestRunner::class)
class LanguageTest {
    companion object {
        @BeforeClass @JvmStatic fun device() = Devices.install()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var server: StubServer
    @Before fun start() { server = Devices.server() }
    @After fun stop() = server.stop()

    private fun shows(text: String) = rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun button(text: String) = rule.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    @Test fun `every language can be picked in settings`() {
        shows("Sign in")
        rule.onNodeWithText("Username").performTextReplacement("alice")
        rule.onNodeWithText("Password").performTextReplacement("correct horse 1")
        button("Sign in")
        shows("Set your password")
        Devices.app.completeSetup()
        shows("Permissions"); button("Skip")
        // the language row and the dark theme chip, in each language
        val labels = mapOf("es" to ("Idioma" to "Oscuro"), "it" to ("Lingua" to "Scuro"), "fr" to ("Langue" to "Sombre"),
            "nl" to ("Taal" to "Donker"), "en" to ("Language" to "Dark"))
        var current = "en"
        for (code in listOf("es", "it", "fr", "nl", "en")) {
            openSettings(current)
            button(labels.getValue(current).first)
            button(Locale(code).let { it.getDisplayLanguage(it).replaceFirstChar { c -> c.uppercase(Locale.ROOT) } })
            openSettings(code) // the activity was recreated in that language
            shows(labels.getValue(code).second)
            assertEquals(code, Lang.saved(rule.activity))
            current = code
        }
    }

    private fun openSettings(code: String) {
        rule.waitUntil(20_000) { rule.onAllNodes(hasContentDescription(settingsLabel(code))).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasContentDescription(settingsLabel(code))).performClick()
    }

    private fun settingsLabel(code: String) = rule.activity.createConfigurationContext(
        android.content.res.Configuration(rule.activity.resources.configuration).apply { setLocale(Locale(code)) },
    ).getString(app.obroria.R.string.settings_title)
}
