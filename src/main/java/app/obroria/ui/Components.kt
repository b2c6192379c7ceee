/*
 * Shared Compose building blocks for the app's screens. The list includes a name-coloured avatar,
 * a styled dialog, settings rows, a dropdown setting, a gradient button, a password field and the
 * app mark. Both SettingsRow overloads and DropdownSetting draw through the private RowBase, which
 * settles the icon and title colours from a tint and a color that may be Color.Unspecified. Each
 * component keeps only its own small UI state. For DropdownSetting that is whether the menu is
 * open; for PasswordField it is whether the password is shown. The caller owns every value and
 * receives every change through a callback.
 */
package app.obroria.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDropDown
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.obroria.R

// Avatar backgrounds: all dark enough for white initials.
private val AvatarColors = listOf(
    Brand, BrandDeep, BrandViolet, Color(0xFF0E7C7B), Color(0xFFDB2777),
    Color(0xFFC2410C), Color(0xFF047857), Color(0xFF2563EB),
)

/** Round avatar: the name's first letter on a colour that depends only on the name. */
@Composable
fun Avatar(name: String, size: Dp) {
    // The initial is the first letter or digit of the trimmed name, uppercased, so "  @bob" shows
    // "B". An empty name, or one with no letter or digit, shows "?". Char.uppercase() returns a
    // String, so a character such as 'ß' becomes "SS"; maxLines = 1 keeps that on one line.
    val initial = name.trim().firstOrNull { it.isLetterOrDigit() }?.uppercase() ?: "?"
    // floorMod keeps the index in 0 until AvatarColors.size even when hashCode is negative: a hash
    // of -3 picks index 5 of 8, where % would give -3. Trimming and lowercasing first means "Ann"
    // and " ann " share a colour, although the initial itself ignores case only through
    // uppercase().
    val bg = AvatarColors[Math.floorMod(name.trim().lowercase().hashCode(), AvatarColors.size)]
    // The letter is 42% of the circle's diameter, so a 38.dp avatar gets about 16. Dp.toSp divides
    // by the user's font scale, so the letter keeps this proportion whatever the system text size
    // is.
    val fs = with(LocalDensity.current) { (size * 0.42f).toSp() }
    // clip comes before background so the fill is painted inside the circle and not as a square.
    Box(Modifier.size(size).clip(CircleShape).background(bg), contentAlignment = Alignment.Center) {
        Text(initial, color = Color.White, fontSize = fs, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/** AlertDialog in the app's style. The body is last so callers can pass it as a trailing lambda. */
@Composable
fun ObroriaDialog(
    onDismiss: () -> Unit,
    title: @Composable () -> Unit,
    confirm: @Composable () -> Unit,
    dismiss: (@Composable () -> Unit)? = null,
    text: @Composable () -> Unit,
) = AlertDialog(
    onDismissRequest = onDismiss, confirmButton = confirm, dismissButton = dismiss,
    title = title, text = text, shape = MaterialTheme.shapes.large,
    containerColor = MaterialTheme.colorScheme.surface,
)

/**
 * Layout shared by every settings row: a 40.dp rounded tile holding the icon, then a title and
 * optional subtitle that fill the free width, then optional trailing content. The row is clickable
 * only when onClick is non-null, so trailing-content rows get no ripple or click semantics. Colour
 * resolution works like this. SettingsRow with color = error gives an error icon and an error
 * title. The trailing overload with a tint gives a tinted icon and an onSurface title.
 * DropdownSetting passes both as Unspecified and gets a primary icon and an onSurface title.
 */
@Composable
private fun RowBase(
    icon: ImageVector, title: String, subtitle: String?, tint: Color, color: Color,
    onClick: (() -> Unit)?, trailing: (@Composable () -> Unit)?,
) {
    // tint colours the icon; color colours the title, and the icon too when no tint is given.
    val ic = tint.takeOrElse { color.takeOrElse { MaterialTheme.colorScheme.primary } }
    // clickable sits before padding, so the whole padded row is the touch target and the ripple
    // covers it.
    Row(
        Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tile is the icon's own colour at 12% alpha, so a destructive row's tile turns
        // faintly red along with its icon.
        Box(Modifier.size(40.dp).clip(RoundedCornerShape(13.dp)).background(ic.copy(alpha = .12f)), contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(22.dp), tint = ic)
        }
        // weight(1f) gives the text column all width left after the tile and the trailing content,
        // which pushes the trailing content to the row's end.
        Column(Modifier.weight(1f).padding(start = 14.dp, end = 8.dp)) {
            Text(title, color = color.takeOrElse { MaterialTheme.colorScheme.onSurface }, style = MaterialTheme.typography.bodyLarge)
            subtitle?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
        }
        // Trailing content is drawn inside the Row's scope, after the text column.
        trailing?.invoke()
    }
}

/**
 * Settings row, clickable when onClick (the usual trailing lambda) is given. color, when set,
 * colours the icon and the title (e.g. error for destructive rows).
 */
@Composable
fun SettingsRow(icon: ImageVector, title: String, subtitle: String? = null, color: Color = Color.Unspecified, onClick: (() -> Unit)? = null) =
    RowBase(icon, title, subtitle, color, color, onClick, null)

/**
 * Row with trailing content instead of a click; tint colours the icon. Kept apart from the
 * overload above (no color here, no tint there) so each call matches exactly one.
 */
@Composable
fun SettingsRow(icon: ImageVector, title: String, subtitle: String?, tint: Color, trailing: @Composable () -> Unit) =
    RowBase(icon, title, subtitle, tint, Color.Unspecified, null, trailing)

/** Settings row that opens a menu of options; shows the current option's label. */
@Composable
fun <K> DropdownSetting(
    icon: ImageVector, title: String, subtitle: String?,
    options: List<Pair<K, String>>, current: K, onPick: (K) -> Unit,
) {
    // The menu's open flag uses plain remember, so an open menu closes on a configuration change.
    var open by remember { mutableStateOf(false) }
    // The Box makes the row the anchor the DropdownMenu positions itself against.
    Box {
        RowBase(icon, title, subtitle, Color.Unspecified, Color.Unspecified, { open = true }) {
            // The shown label is that of the first option whose key equals current. If no key
            // matches, an empty string is shown.
            Text(options.firstOrNull { it.first == current }?.second.orEmpty(), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
            Icon(Icons.Rounded.ArrowDropDown, null, tint = MaterialTheme.colorScheme.primary)
        }
        // Both dismissing and picking set open back to false.
        DropdownMenu(open, { open = false }) {
            // The menu closes before onPick runs. Every item whose key equals current gets a check
            // mark, so duplicate keys would check more than one row.
            options.forEach { (k, label) ->
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = { open = false; onPick(k) },
                    trailingIcon = if (k == current) ({ Icon(Icons.Rounded.Check, null) }) else null,
                )
            }
        }
    }
}

/** Full-width pill filled with the brand gradient, like the setup buttons. */
@Composable
fun GradientButton(text: String, onClick: () -> Unit, enabled: Boolean = true, modifier: Modifier = Modifier) {
    // When disabled, a two-stop gradient of one colour gives a flat fill, so background always
    // takes a Brush.
    val off = MaterialTheme.colorScheme.surfaceVariant
    // clip precedes background and clickable so both the fill and the ripple stay inside the pill.
    // clickable(enabled = false) ignores taps, and Role.Button tells accessibility services this
    // is a button.
    Box(
        modifier.fillMaxWidth().height(52.dp).clip(RoundedCornerShape(26.dp))
            .background(if (enabled) brandBrush else Brush.linearGradient(listOf(off, off)))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Text is white on the gradient and onSurfaceVariant on the flat disabled fill.
        Text(text, color = if (enabled) Color.White else MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleMedium)
    }
}

/** Password input with a show/hide toggle. */
@Composable
fun PasswordField(value: String, onChange: (String) -> Unit, label: String, modifier: Modifier = Modifier, imeNext: Boolean = false) {
    // The visibility flag is rememberSaveable, so a revealed password stays revealed after
    // rotation. The text itself is owned by the caller through value and onChange.
    var shown by rememberSaveable { mutableStateOf(false) }
    // Autocorrect is off and the keyboard is of password type. imeNext selects the Next action
    // key, used for a field followed by another field, and Done otherwise.
    OutlinedTextField(
        value, onChange, modifier,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (shown) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(
            autoCorrectEnabled = false, keyboardType = KeyboardType.Password,
            imeAction = if (imeNext) ImeAction.Next else ImeAction.Done,
        ),
        trailingIcon = {
            IconButton({ shown = !shown }) {
                // The icon and its description name the action a tap will take: an open eye while
                // the password is hidden, a crossed eye while it is shown.
                Icon(
                    if (shown) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                    if (shown) "Hide password" else "Show password",
                )
            }
        },
        shape = RoundedCornerShape(18.dp),
    )
}

/** The app's mark: a gradient rounded square with a white lock. */
@Composable
fun ObroriaMark(size: Dp) {
    // Corner radius and lock size scale with the mark: at 72.dp the corners are 21.6.dp and the
    // lock is 36.dp. The app name serves as the content description.
    Box(Modifier.size(size).clip(RoundedCornerShape(size * 0.3f)).background(brandBrush), contentAlignment = Alignment.Center) {
        Icon(Icons.Rounded.Lock, stringResource(R.string.app_name), Modifier.size(size * 0.5f), tint = Color.White)
    }
}
