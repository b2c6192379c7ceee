/*
 * A note editor dialog, nearly full-screen, with a single-line title and a scrolling body that
 * supports simple list markers. The body is held as a TextFieldValue so that two pure helpers can
 * rewrite both its text and its cursor. continueList runs on every body edit to extend or end a
 * list when Enter is pressed. toggleMark runs from the format bar to add, swap or remove a marker
 * on the cursor's line. Title and body live only in local Compose state until the save pill passes
 * them to onSave; the close button and dismiss requests go to onDismiss without passing the text
 * anywhere.
 */
package app.obroria.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import app.obroria.R

/**
 * Upper bound on the body length in characters: toggleMark truncates to it, the body field rejects
 * any edit that would pass it, and the format bar's counter shows it.
 */
private const val MAX_BODY = 20_000

/** Marcadores de lista que conhecemos. */
private val MARKS = listOf("• ", "☐ ", "☑ ")

/** Liga/desliga o marcador [mark] na linha em que o cursor está. */
private fun toggleMark(v: TextFieldValue, mark: String): TextFieldValue {
    val t = v.text
    // Only the selection start is used, clamped into the text so the line search cannot run past
    // either end; with a range selected, the marker goes on the line where the range begins.
    val sel = v.selection.start.coerceIn(0, t.length)
    // Searching from sel - 1 finds the newline before the cursor; when there is none, or sel is 0,
    // lastIndexOf gives -1 and the line starts at 0.
    val ls = t.lastIndexOf('\n', sel - 1) + 1
    // The line ends at the next newline or at the end of the text, so line never contains a
    // newline.
    val le = t.indexOf('\n', ls).let { if (it < 0) t.length else it }
    val line = t.substring(ls, le)

    // Every marker is two characters, a symbol and a space, so at most one prefix can match and
    // swapping one marker for another keeps the line length.
    val hadMark = MARKS.firstOrNull { line.startsWith(it) }
    val newLine = when {
        hadMark == mark -> line.removePrefix(mark)             // remove este mesmo
        hadMark != null -> mark + line.removePrefix(hadMark)   // troca pelo novo
        else -> mark + line                                    // acrescenta
    }
    val newText = t.substring(0, ls) + newLine + t.substring(le)
    // The cursor shifts by the change in line length but stays on this line. For "• abc" with the
    // cursor at 1, removing the bullet gives 1 - 2 = -1, which is clamped up to ls = 0. Adding a
    // bullet to "abc" with the cursor at 2 moves it to 4.
    val newCursor = (sel + (newLine.length - line.length)).coerceIn(ls, newText.length.coerceAtMost(MAX_BODY))
    // Adding a marker can push the text two characters past MAX_BODY, so it is cut here; the
    // cursor bound above already respects that limit.
    return TextFieldValue(newText.take(MAX_BODY), TextRange(newCursor))
}

/**
 * Continua a lista automaticamente: ao premir Enter numa linha que começa por
 * "• ", "☐ " ou "☑ ", a nova linha começa com um marcador ("• " para "• ",
 * "☐ " para as caixas). Se carregar Enter numa linha que tinha SÓ o marcador,
 * isso desfaz a lista (sai dela).
 */
private fun continueList(old: TextFieldValue, nv: TextFieldValue): TextFieldValue {
    val c = nv.selection.start
    // A range selection is never treated as a plain Enter, so it passes through unchanged.
    if (!nv.selection.collapsed) return nv
    // Detecta "entrada de Enter": o utilizador acrescentou exatamente um «\n»
    // e o cursor está imediatamente a seguir a esse «\n».
    if (nv.text.length != old.text.length + 1 || c <= 0 || nv.text[c - 1] != '\n') return nv
    // before is everything ahead of the newline just typed, so its last line is the line on which
    // Enter was pressed.
    val before = nv.text.substring(0, c - 1)
    val prevLine = before.substringAfterLast('\n')
    // Both box markers continue as an empty box, so a ticked item is followed by an unticked one;
    // a line without a marker leaves the edit as it came.
    val mark = when {
        prevLine.startsWith("• ") -> "• "
        prevLine.startsWith("☐ ") || prevLine.startsWith("☑ ") -> "☐ "
        else -> return nv
    }
    // rest is the text after the cursor, which keeps its place when Enter splits a line in the
    // middle.
    val rest = nv.text.substring(c)
    // A line holding only its own marker (any of MARKS) ends the list.
    return if (MARKS.any { prevLine.trim() == it.trim() }) {
        // Linha vazia com o marcador → termina a lista: remove essa linha.
        val newText = before.dropLast(prevLine.length) + rest
        // Dropping prevLine from before also drops the typed newline, so the marker-only line
        // vanishes and the cursor lands where that line began. For "a\n• " plus Enter, newText is
        // "a\n" with the cursor at 2.
        TextFieldValue(newText, TextRange(newText.length - rest.length))
    } else {
        // The typed newline is kept and the marker follows it. For "☑ milk" plus Enter at its end,
        // the text becomes "☑ milk\n☐ " and the cursor sits after the marker at 6 + 1 + 2 = 9.
        val newText = before + "\n" + mark + rest
        val pos = before.length + 1 + mark.length
        TextFieldValue(newText, TextRange(pos))
    }
}

/**
 * Editor de nota a ecrã quase inteiro, com um título e um corpo com listas.
 * Usa FLAG_SECURE.
 */
@Composable
fun NoteEditor(
    initialTitle: String,
    initialBody: String,
    isNew: Boolean,
    onSave: (title: String, body: String) -> Unit,
    onDelete: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    // Both states are keyed on their initial values, so passing a different title or body restarts
    // editing from it instead of keeping the earlier edits.
    var title by remember(initialTitle) { mutableStateOf(initialTitle) }
    // The cursor starts at the end of the existing body.
    var body by remember(initialBody) {
        mutableStateOf(TextFieldValue(initialBody, TextRange(initialBody.length)))
    }
    // Transparent containers and indicators are shared by both fields, so they blend into the card
    // with no underline.
    val trans = TextFieldDefaults.colors(
        focusedContainerColor = Color.Transparent,
        unfocusedContainerColor = Color.Transparent,
        focusedIndicatorColor = Color.Transparent,
        unfocusedIndicatorColor = Color.Transparent,
    )

    // SecureOn sets FLAG_SECURE on the dialog window, keeping the note out of screenshots and
    // screen recordings; the other two flags let the content span the full width and handle the
    // system bars itself.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            securePolicy = SecureFlagPolicy.SecureOn,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // With decorFitsSystemWindows off, these paddings keep the card clear of the status bar,
        // the navigation bar and the keyboard, so the card shrinks while the keyboard is open.
        Box(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .padding(14.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The card is capped at 560 dp tall and centred in the space the insets leave.
            Surface(
                modifier = Modifier.fillMaxWidth().heightIn(max = 560.dp),
                shape = RoundedCornerShape(24.dp),
                color = MaterialTheme.colorScheme.surface,
                tonalElevation = 2.dp,
            ) {
                Column {
                    // Barra superior.
                    Row(
                        Modifier.fillMaxWidth().padding(start = 4.dp, top = 6.dp, end = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        IconButton(onClick = onDismiss) {
                            Icon(Icons.Default.Close, stringResource(R.string.cancel))
                        }
                        Text(
                            stringResource(if (isNew) R.string.note_new else R.string.note_edit),
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // The delete button appears only when a delete handler is given.
                        if (onDelete != null) {
                            IconButton(onClick = onDelete) {
                                Icon(Icons.Default.Delete, stringResource(R.string.del))
                            }
                        }
                        // Saving is allowed once either field has non-whitespace text, so a note
                        // with both fields blank cannot be saved.
                        val canSave = title.isNotBlank() || body.text.isNotBlank()
                        // The disabled fill is a two-stop gradient of a single color, which draws
                        // as a flat fill through the same Brush-taking background call.
                        val saveBg = if (canSave) brandBrush
                        else Brush.linearGradient(
                            listOf(MaterialTheme.colorScheme.surfaceVariant, MaterialTheme.colorScheme.surfaceVariant),
                        )
                        // clip comes before background and clickable, so both the fill and the
                        // ripple follow the pill shape. Saving hands the current title and body
                        // text to onSave and does not call onDismiss here.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(50))
                                .background(saveBg)
                                .clickable(enabled = canSave) { onSave(title, body.text) }
                                .padding(horizontal = 18.dp, vertical = 9.dp),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            Text(
                                stringResource(R.string.note_save),
                                color = if (canSave) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                    }

                    // Título.
                    TextField(
                        value = title,
                        onValueChange = { title = it.take(80) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        textStyle = TextStyle(
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.SemiBold,
                        ),
                        placeholder = { Text(stringResource(R.string.note_title), fontSize = 22.sp) },
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                        colors = trans,
                    )
                    // Divider: an empty box whose only height is the 1 dp top padding, drawn in
                    // the outline color between 16 dp side margins.
                    Box(
                        Modifier
                            .padding(horizontal = 16.dp)
                            .fillMaxWidth()
                            .background(MaterialTheme.colorScheme.outlineVariant)
                            .padding(top = 1.dp),
                    )

                    // Corpo, com rolagem, que preenche o meio.
                    Box(
                        Modifier
                            .weight(1f, fill = false)
                            .heightIn(min = 160.dp)
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState()),
                    ) {
                        // The enclosing box takes the leftover height but may stay smaller, never
                        // below 160 dp, and scrolls this field. Each edit first goes through
                        // continueList; if the result would pass MAX_BODY, the whole edit is
                        // dropped and the previous value kept, so an oversized paste does nothing
                        // instead of being cut.
                        TextField(
                            value = body,
                            onValueChange = {
                                val v = continueList(body, it)
                                body = if (v.text.length <= MAX_BODY) v else body
                            },
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = TextStyle(
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 17.sp,
                                lineHeight = 25.sp,
                            ),
                            placeholder = { Text(stringResource(R.string.note_body)) },
                            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                            colors = trans,
                        )
                    }

                    // Barra de formato.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = .5f))
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Each button toggles its own marker on the cursor's line: pressing the
                        // marker already there removes it, and pressing another one swaps it.
                        FormatButton("•", stringResource(R.string.note_fmt_bullet)) {
                            body = toggleMark(body, "• ")
                        }
                        FormatButton("☐", stringResource(R.string.note_fmt_check)) {
                            body = toggleMark(body, "☐ ")
                        }
                        FormatButton("☑", stringResource(R.string.note_fmt_done)) {
                            body = toggleMark(body, "☑ ")
                        }
                        // This weighted empty box pushes the counter to the right end of the bar.
                        Box(Modifier.weight(1f))
                        // Live character count of the body against MAX_BODY.
                        Text(
                            "${body.text.length} / $MAX_BODY",
                            modifier = Modifier.padding(end = 8.dp),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}

/**
 * A tappable marker symbol whose semantics carry desc as its content description, so accessibility
 * services announce desc for the button.
 */
@Composable
private fun FormatButton(symbol: String, desc: String, onClick: () -> Unit) {
    // clip precedes clickable so the ripple is rounded, and clickable precedes padding so the
    // padded area is part of the touch target.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .then(Modifier.semantics { contentDescription = desc }),
        contentAlignment = Alignment.Center,
    ) {
        Text(symbol, fontSize = 20.sp, color = MaterialTheme.colorScheme.onSurface)
    }
}
