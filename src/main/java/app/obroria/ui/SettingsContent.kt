/*
 * Renders a settings panel with a three-chip theme chooser, a language dropdown, an auto-lock
 * timeout dropdown and a fixed row about the screen. Theme and timeout choices are passed to the
 * view model. A new language is saved through Lang, and then the hosting activity is recreated.
 * The timeout shown comes from a MutableState owned by the caller, and the callback writes it
 * before calling the view model, so the selection shows at once.
 */
package app.obroria.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.LightMode
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.obroria.Lang
import app.obroria.R
import java.util.Locale

/**
 * Each entry in options pairs a timeout in milliseconds with a string resource id, and the id is
 * resolved to its label when the dropdown is built.
 */
@Composable
fun SettingsContent(
    options: List<Pair<Long, Int>>, vm: MainViewModel, timeoutDelegate: MutableState<Long>
) {
    Column {
        Column(Modifier.fillMaxWidth().padding(14.dp)) {
            Text(stringResource(R.string.settings_theme),
                style = MaterialTheme.typography.titleMedium)
            Row(Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each chip pairs a theme mode number with a label and an icon, and a chip is
                // selected only while ThemeState.mode equals its number.
                val modes = listOf(
                    0 to (R.string.theme_system to Icons.Rounded.Check),
                    1 to (R.string.theme_light to Icons.Rounded.LightMode),
                    2 to (R.string.theme_dark to Icons.Rounded.DarkMode)
                )
                for ((m, info) in modes) {
                    val (lbl, ic) = info
                    FilterChip(
                        selected = ThemeState.mode == m,
                        onClick = { vm.setThemeMode(m) },
                        label = { Text(stringResource(lbl)) },
                        leadingIcon = { Icon(ic, null, modifier = Modifier.size(16.dp)) }
                    )
                }
            }
        }
        val ctx = LocalContext.current
        // The current code is read once and kept across recompositions; it marks the selected
        // entry and lets picking the same code do nothing.
        val cur = remember { Lang.current(ctx) }
        DropdownSetting(Icons.Rounded.Language, stringResource(R.string.settings_language), null,
            Lang.all.map { code ->
                val loc = Locale(code)
                // Each language is named in its own locale with the first letter raised, so "fr"
                // gives "français" and then "Français".
                code to loc.getDisplayLanguage(loc)
                    .replaceFirstChar { it.uppercase(Locale.ROOT) }
            },
            cur,
            { code ->
                if (code != cur) {
                    Lang.save(ctx, code)
                    // Unwrap the context until the hosting activity is reached
                    var c: Context = ctx
                    // The loop stops at the first Activity or non-wrapper; if no Activity is
                    // found, the saved language stays but nothing is recreated.
                    while (c is ContextWrapper && c !is Activity) c = c.baseContext
                    (c as? Activity)?.recreate()
                }
            }
        )
        // Reads and writes of timeout go through timeoutDelegate.value.
        var timeout by timeoutDelegate
        DropdownSetting(Icons.Rounded.Timer, stringResource(R.string.settings_autolock),
            stringResource(R.string.settings_autolock_sub),
            options.map { (ms, label) -> ms to stringResource(label) },
            timeout,
            { ms -> timeout = ms; vm.setLockTimeout(ms) }
        )
        // This row only shows a title and subtitle and has no click handler.
        SettingsRow(Icons.Rounded.VisibilityOff,
            stringResource(R.string.settings_screen_title),
            stringResource(R.string.settings_screen_sub),
            MaterialTheme.colorScheme.secondary)
    }
}
