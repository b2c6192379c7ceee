/*
 * Bottom sheets for starting a chat by handle and for picking conversations to send to.
 * NewChatSheet keeps the typed handle, an error message and a busy flag in local state, and gives
 * the caller two callbacks: one to report an error and one to end the busy state. ForwardSheet
 * wraps SendToSheet, which filters the conversation list by a search query, tracks ticked ids and,
 * on confirm, copies the selection, dismisses and then sends. BrandButton is the shared gradient
 * button used by both sheets.
 */
package app.obroria.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AlternateEmail
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Send
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.obroria.R
import app.obroria.data.MessageEntity

/**
 * Full-width, 52dp pill that ignores clicks while disabled or busy; while busy, a white spinner
 * replaces the label.
 */
@Composable
private fun BrandButton(text: String, enabled: Boolean, busy: Boolean = false, onClick: () -> Unit) {
    // The disabled state passes two copies of the same surfaceVariant colour, so background()
    // still gets a Brush but draws a flat fill.
    val br = if (enabled) brandBrush else Brush.linearGradient(listOf(MaterialTheme.colorScheme.surfaceVariant, MaterialTheme.colorScheme.surfaceVariant))
    Box(
        Modifier.fillMaxWidth().height(52.dp).clip(RoundedCornerShape(26.dp)).background(br)
            .clickable(enabled = enabled && !busy, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (busy) CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
        else Text(text, color = if (enabled) Color.White else MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleMedium)
    }
}

/**
 * onStart receives the normalized handle, a callback that shows an error under the field, and a
 * callback that clears busy; the caller must invoke the third one to re-enable the button and
 * allow the sheet to be dismissed again.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewChatSheet(onDismiss: () -> Unit, onStart: (String, (String) -> Unit, () -> Unit) -> Unit) {
    // These states are remembered across recompositions but start fresh each time the sheet enters
    // composition.
    var user by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // The sheet cannot be dismissed while a start request is running.
    val dismiss = { if (!busy) onDismiss() }
    // skipPartiallyExpanded opens the sheet straight to full height instead of a half-expanded
    // stop.
    ModalBottomSheet(onDismissRequest = dismiss, containerColor = MaterialTheme.colorScheme.surface, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        // imePadding keeps the field and button above the soft keyboard.
        Column(Modifier.fillMaxWidth().imePadding().navigationBarsPadding().padding(horizontal = 24.dp).padding(bottom = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(Modifier.size(64.dp).clip(RoundedCornerShape(20.dp)).background(brandBrush), contentAlignment = Alignment.Center) {
                Icon(Icons.Rounded.AlternateEmail, null, Modifier.size(32.dp), tint = Color.White)
            }
            Text(stringResource(R.string.new_chat), Modifier.padding(top = 16.dp), style = MaterialTheme.typography.headlineSmall)
            Text(stringResource(R.string.new_chat_hint), Modifier.padding(top = 6.dp, bottom = 20.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
            val shape = RoundedCornerShape(18.dp)
            // Any edit clears the error, so the red outline and message go away on the first
            // keystroke after a failure.
            OutlinedTextField(
                value = user, onValueChange = { user = it; error = null },
                placeholder = { Text("@handle") }, leadingIcon = { Icon(Icons.Rounded.AlternateEmail, null) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false),
                isError = error != null,
                modifier = Modifier.fillMaxWidth(),
                shape = shape,
            )
            error?.let { Text(it, modifier = Modifier.fillMaxWidth().padding(start = 6.dp, top = 6.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            Box(Modifier.padding(top = 20.dp)) {
                // The button is enabled only for non-blank input, so text made only of spaces
                // cannot be submitted.
                BrandButton(stringResource(R.string.start_chat), enabled = user.isNotBlank(), busy = busy) {
                    busy = true
                    // Example: "  @team " is trimmed to "@team" and sent as "team"; only one
                    // leading "@" is removed, so "@@x" becomes "@x". The error callback does not
                    // clear busy; that happens only through the third callback.
                    onStart(user.trim().removePrefix("@"), { error = it }, { busy = false })
                }
            }
        }
    }
}

/**
 * Reuses SendToSheet and forwards the messages to the chosen conversation ids; runCatching catches
 * anything the forward call throws and passes the text from errorText to onError.
 */
@Composable
fun ForwardSheet(vm: MainViewModel, ms: List<MessageEntity>, onDismiss: () -> Unit, onError: (String) -> Unit) {
    // The context is read here during composition because the send lambda runs later from a click,
    // where composition locals cannot be read.
    val ctx = LocalContext.current
    SendToSheet(vm, onDismiss, stringResource(R.string.forward)) { targets ->
        runCatching { vm.forward(ms, targets) }.onFailure { onError(errorText(ctx, it)) }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SendToSheet(vm: MainViewModel, onDismiss: () -> Unit, label: String, onSend: (List<String>) -> Unit) {
    // Starts from an empty list so the sheet can draw before the first emission, and collection
    // pauses while the lifecycle is below STARTED.
    val convs by vm.writableList.collectAsStateWithLifecycle(emptyList())
    // Holds conversation ids in tick order; being snapshot state, each toggle recomposes the row
    // icons and the button label.
    val chosen = remember { mutableStateListOf<String>() }
    var q by remember { mutableStateOf("") }
    // Recomputed only when the list or the query changes. The query is trimmed and matched
    // case-insensitively as a substring of the title, so " gen " matches "General". Ticked ids
    // stay chosen even when a search hides their rows.
    val shown = remember(convs, q) {
        if (q.isBlank()) convs
        else convs.filter { vm.title(it).contains(q.trim(), ignoreCase = true) }
    }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = MaterialTheme.colorScheme.surface, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp).padding(bottom = 16.dp), horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 8.dp)) {
                Box(Modifier.size(40.dp).clip(RoundedCornerShape(13.dp)).background(brandBrush), contentAlignment = Alignment.Center) {
                    Icon(Icons.Rounded.Send, null, Modifier.size(20.dp), tint = Color.White)
                }
                Text(stringResource(R.string.forward_title), style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(start = 12.dp))
            }
            OutlinedTextField(value = q, onValueChange = { q = it }, modifier = Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 6.dp),
                placeholder = { Text(stringResource(R.string.search_placeholder)) }, leadingIcon = { Icon(Icons.Rounded.Search, null) },
                trailingIcon = { if (q.isNotEmpty()) IconButton(onClick = { q = "" }) { Icon(Icons.Rounded.Close, null) } },
                singleLine = true, shape = MaterialTheme.shapes.extraLarge)
            // The 380dp cap keeps the send button on screen; longer lists scroll inside the
            // LazyColumn.
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 380.dp)) {
                // Keying by id keeps each row's identity stable while filtering adds and removes
                // rows. Tapping a row toggles its id in chosen, and the check icon follows
                // membership.
                items(shown, key = { it.id }) { c ->
                    ListItem(
                        leadingContent = {
                            Box(Modifier.size(38.dp).clip(RoundedCornerShape(13.dp)).background(brandBrush), contentAlignment = Alignment.Center) {
                                // Avatar letter: trim, drop one leading "#", take the first
                                // character and uppercase it, so "#general" gives "G"; a blank
                                // title or a lone "#" gives "?".
                                Text(vm.title(c).trim().removePrefix("#").take(1).uppercase().ifEmpty { "?" }, color = Color.White, style = MaterialTheme.typography.labelLarge)
                            }
                        },
                        headlineContent = { Text(vm.title(c), fontWeight = FontWeight.SemiBold) },
                        trailingContent = {
                            Icon(
                                if (c.id in chosen) Icons.Rounded.CheckCircle else Icons.Rounded.RadioButtonUnchecked, null,
                                tint = if (c.id in chosen) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                            )
                        },
                        modifier = Modifier.clickable { if (c.id in chosen) chosen.remove(c.id) else chosen += c.id },
                    )
                }
            }
            Box(Modifier.padding(top = 12.dp)) {
                // The label shows the count once anything is ticked, and the button stays disabled
                // until at least one id is chosen.
                BrandButton(if (chosen.isEmpty()) stringResource(R.string.forward) else stringResource(R.string.forward_n, chosen.size), enabled = chosen.isNotEmpty()) {
                    // The selection is copied before dismissing, so onSend gets a fixed list in
                    // tick order rather than the live state list. The sheet closes before sending,
                    // so any failure has to be reported through onSend's own path.
                    val targets = chosen.toList()
                    onDismiss()
                    onSend(targets)
                }
            }
        }
    }
}
