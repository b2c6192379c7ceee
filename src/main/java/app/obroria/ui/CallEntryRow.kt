/*
 * Draws one row of a call history list, with the caller supplying the entry plus values already
 * worked out from it: name, label, and whether the row is selected, missed or outgoing. Selection
 * lives outside the row in a shared SnapshotStateList of entry ids. Taps add or remove ids there,
 * but the highlight follows only the sel flag the caller passes in. The two trailing buttons pass
 * the entry's conversation to start, with a flag for video.
 */
package app.obroria.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CallMade
import androidx.compose.material.icons.rounded.CallMissed
import androidx.compose.material.icons.rounded.CallReceived
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.obroria.R
import app.obroria.Repository
import java.text.DateFormat
import java.util.Date

/**
 * The caller builds an instance and invokes it like a function inside composition. The row never
 * checks sel, missed or outgoing against c or selected.
 */
internal class CallEntryRow(
    private val sel: Boolean,
    private val c: Repository.CallEntry,
    private val selecting: Boolean,
    private val selected: SnapshotStateList<String>,
    private val name: String,
    private val start: (String, Boolean) -> Unit,
    private val missed: Boolean,
    private val outgoing: Boolean,
    private val label: String,
) {
    @Composable
    operator fun invoke() {
        val tint = if (sel) selectionTint() else MaterialTheme.colorScheme.background
        Row(
            Modifier
                .fillMaxWidth()
                .background(tint)
                // Tap toggles the entry while in selection mode; long press selects it.
                .combinedClickable(
                    onClick = {
                        if (selecting) {
                            // This branch relies on sel matching membership in selected. When it
                            // does, a tap never adds the same id twice.
                            if (sel) selected.remove(c.id) else selected.add(c.id)
                        }
                    },
                    onLongClick = { if (!sel) selected.add(c.id) },
                )
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A selected row shows a check mark of the same 46 dp size in place of the avatar, so
            // the text does not shift.
            if (sel) {
                Box(
                    Modifier.size(46.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surface),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Rounded.Check, null, tint = MaterialTheme.colorScheme.onSurface)
                }
            } else {
                Avatar(name, 46.dp)
            }
            // weight(1f) gives the text column all the width left over, which keeps the call
            // buttons at the row's end.
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(
                    name,
                    style = MaterialTheme.typography.titleMedium,
                    color = if (missed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        when {
                            missed -> Icons.Rounded.CallMissed
                            outgoing -> Icons.Rounded.CallMade
                            else -> Icons.Rounded.CallReceived
                        },
                        null,
                        Modifier.size(14.dp),
                        tint = if (missed) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // startedAt is read as epoch milliseconds and formatted in the default
                    // locale's short date and time styles.
                    Text(
                        " $label · ${
                            DateFormat.getDateTimeInstance(
                                DateFormat.SHORT,
                                DateFormat.SHORT
                            ).format(Date(c.startedAt))
                        }",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                    )
                }
            }
            // Nothing here checks selecting, so this audio button starts a call even in selection
            // mode.
            IconButton(onClick = { start(c.conv, false) }) {
                Icon(Icons.Rounded.Call, stringResource(R.string.call_audio))
            }
            // The same conversation id as the audio button, with true asking start for video.
            IconButton(onClick = { start(c.conv, true) }) {
                Icon(Icons.Rounded.Videocam, stringResource(R.string.call_video))
            }
        }
    }
}
