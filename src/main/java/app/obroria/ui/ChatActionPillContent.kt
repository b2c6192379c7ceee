package app.obroria.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Forward
import androidx.compose.material.icons.automirrored.rounded.Reply
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import app.obroria.R
import app.obroria.data.MessageEntity

@Composable
internal fun RowScope.ChatActionPillContent(
    one: MessageEntity?,
    fwd: List<MessageEntity>,
    selected: SnapshotStateList<String>,
    replyTo: MutableState<MessageEntity?>,
    forwardFor: MutableState<List<MessageEntity>?>,
    actionsFor: MutableState<MessageEntity?>,
    confirmDeleteSel: MutableState<Boolean>,
) {
    // Reply needs one live message in "ok" state that has a serverId. Every action here sets its
    // target, then clears the selection.
    if (one != null && !one.deleted && one.dstate == "ok" && one.serverId != null) {
        ViewerAction(
            Icons.AutoMirrored.Rounded.Reply,
            stringResource(R.string.reply),
            onClick = remember(one) { { replyTo.value = one; selected.clear() } },
        )
    }
    // Forward works on the whole list handed in, so it can appear with several messages selected.
    if (fwd.isNotEmpty()) {
        ViewerAction(
            Icons.AutoMirrored.Rounded.Forward,
            stringResource(R.string.forward),
            onClick = remember(fwd) { { forwardFor.value = fwd; selected.clear() } },
        )
    }
    // Call entries have no extra actions
    if (one != null && !one.deleted && one.dstate == "ok" && !one.key.startsWith("call|")) {
        ViewerAction(
            Icons.Rounded.MoreVert,
            stringResource(R.string.sel_more),
            onClick = remember(one) { { actionsFor.value = one; selected.clear() } },
        )
    }
    // Delete always shows, even without a single message. It only raises the confirm flag and
    // leaves the selection in place.
    ViewerAction(
        Icons.Rounded.Delete,
        stringResource(R.string.delete),
        Color(0xFFFF8A80),
        onClick = remember { { confirmDeleteSel.value = true } },
    )
}
