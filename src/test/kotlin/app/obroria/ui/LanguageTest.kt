/*
 * Signs in as alice and finishes setup, then visits es, it, fr, nl and finally en, which leaves
 * English selected again. Each pass opens Settings through its title in the current language, taps
 * the language row and the target language's own name, and lets the activity recreate. The pass
 * then checks that the dark theme chip shows in the new language and that Lang.saved returns the
 * code.
 */
package app.obroria.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import app.obroria.Devices
import app.obroria.Lang
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each UI language picked in Settings: after the activity recreates, the labels are in it. */
@RunWith(RobolectricTestRunner::class)
class LanguageTest : UiTest() {

    /**
     * performScrollTo brings rows that start off-screen into view before clicking.
     */
    private fun button(text: String) = rule.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    @Test fun `every language can be picked in settings`() {
        waitFor(hasText("Sign in"))
        rule.onNodeWithText("Username").performTextReplacement("alice")
        rule.onNodeWithText("Password").performTextReplacement("correct horse 1")
        button("Sign in")
        waitFor(hasText("Set your password"))
        Devices.app.completeSetup()
        waitFor(hasText("Permissions")); button("Skip")
        // the language row and the dark theme chip, in each language
        val labels = mapOf("es" to ("Idioma" to "Oscuro"), "it" to ("Lingua" to "Scuro"), "fr" to ("Langue" to "Sombre"),
            "nl" to ("Taal" to "Donker"), "en" to ("Language" to "Dark"))
        // current holds the language the UI is showing now, which decides which labels can be
        // found.
        var current = "en"
        for (code in listOf("es", "it", "fr", "nl", "en")) {
            openSettings(current)
            button(labels.getValue(current).first)
            // The option is the language named in itself and capitalised with Locale.ROOT rules:
            // Locale("fr") gives "français", which becomes "Français".
            button(Locale(code).let { it.getDisplayLanguage(it).replaceFirstChar { c -> c.uppercase(Locale.ROOT) } })
            openSettings(code) // the activity was recreated in that language
            waitFor(hasText(labels.getValue(code).second))
            assertEquals(code, Lang.saved(rule.activity))
            current = code
        }
    }

    private fun openSettings(code: String) {
        // The settings button is found by its content description, which is resolved for the
        // expected locale, so it only matches once the recreated activity is in that language.
        rule.waitUntil(20_000) { rule.onAllNodes(hasContentDescription(settingsLabel(code))).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasContentDescription(settingsLabel(code))).performClick()
    }

    /**
     * settings_title is resolved from a copy of the activity's configuration with the locale
     * replaced, without changing the activity itself.
     */
    private fun settingsLabel(code: String) = rule.activity.createConfigurationContext(
        android.content.res.Configuration(rule.activity.resources.configuration).apply { setLocale(Locale(code)) },
    ).getString(app.obroria.R.string.settings_title)
}
