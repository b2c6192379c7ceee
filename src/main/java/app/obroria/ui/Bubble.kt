package app.obroria.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.DoneAll
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.InsertDriveFile
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.obroria.R
import app.obroria.crypto.MediaMeta
import app.obroria.data.MessageEntity
import app.obroria.data.appJson
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope

/** Decoded attachment metadata of a message, or null. */
internal fun mediaMetaOf(m: MessageEntity): MediaMeta? =
    m.media?.let { runCatching { appJson.decodeFromString(MediaMeta.serializer(), it) }.getOrNull() }

/** "image", "video" or "audio" when the built-in viewer can show the attachment; else null. */
fun viewableKind(m: MessageEntity): String? {
    val mime = mediaMetaOf(m)?.mime ?: return null
    return when {
        mime.startsWith("image/") -> "image"
        mime.startsWith("video/") -> "video"
        mime.startsWith("audio/") -> "audio"
        else -> null
    }
}

/** One line describing a quoted message: its text, or what kind of thing it is. */
@Composable
fun quoteText(q: MessageEntity?): String = when {
    q == null -> stringResource(R.string.chat_quote_missing)
    q.deleted || q.dstate == "burn" -> stringResource(R.string.chat_msg_deleted)
    q.card != null -> stringResource(R.string.chat_contact_card)
    !q.body.isNullOrBlank() -> q.body.replace('\n', ' ')
    q.media != null -> when (viewableKind(q)) {
        "image" -> stringResource(R.string.chat_photo)
        "video" -> stringResource(R.string.chat_video)
        "audio" -> stringResource(R.string.chat_voice)
        else -> mediaMetaOf(q)?.name ?: stringResource(R.string.chat_file)
    }
    else -> ""
}

/** An icon action with its label as description, used in the selection pill and the viewer. */
@Composable
fun ViewerAction(icon: ImageVector, label: String, tint: Color = Color.Unspecified, onClick: () -> Unit) {
    IconButton(onClick, Modifier.size(44.dp)) {
        Icon(icon, label, tint = if (tint == Color.Unspecified) MaterialTheme.colorScheme.onSurface else tint)
    }
}

/** The hide/show icon of the chat's top bar: crossed out while the messages are hidden. */
@Composable
fun ChatScreenHiddenIcon(hidden: MutableState<Boolean>) {
    Icon(
        if (hidden.value) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
        stringResource(if (hidden.value) R.string.chat_show_messages else R.string.chat_hide_messages),
        Modifier.size(18.dp),
    )
}

/** The overflow menu's entries; [ChatScreenMenuContent] holds them. */
@Composable
internal fun ColumnScope.ChatScreenMenuItems(
    isGroup: Boolean, peer: String?, peerId: String, scope: CoroutineScope,
    vm: MainViewModel, ctx: Context, menu: MutableState<Boolean>, confirmLeave: MutableState<Boolean>,
    safetyFor: MutableState<String?>, error: MutableState<String?>,
) = ChatScreenMenuContent(isGroup, peer, peerId, scope, vm, ctx, menu, confirmLeave, safetyFor, error)(this)

/** Blocks the contact, or unblocks one that [isBlocked]; a failure goes to [error]. */
internal suspend fun blockContact(vm: MainViewModel, peer: String, isBlocked: Boolean, ctx: Context, error: MutableState<String>) {
    runCatching { vm.setBlocked(peer, !isBlocked) }
        .onSuccess { error.value = "" }
        .onFailure { error.value = errorText(ctx, it) }
}

private fun sizeText(n: Long): String = when {
    n >= 1_048_576 -> "%.1f MB".format(n / 1_048_576.0)
    n >= 1024 -> "${n / 1024} KB"
    else -> "$n B"
}

/**
 * One message bubble: sender, quote, text, attachment (with download progress and actions),
 * contact card, burn timer and delivery status. [reveal] false masks the content.
 */
@Composable
fun Bubble(
    vm: MainViewModel,
    m: MessageEntity,
    reveal: Boolean,
    senderName: String,
    progress: Float?,
    replyPreview: String?,
    replyAuthor: String,
    toggleSelect: () -> Unit,
    openViewer: () -> Unit,
    share: () -> Unit,
    save: () -> Unit,
    openChatLink: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val mine = m.mine
    // deleted for everyone (or burnt): the row stays as a tombstone with its content cleared
    val tomb = m.deleted || m.dstate == "burn"
    val bg = if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant
    val fg = if (mine) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 3.dp),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
    ) {
        Surface(
            shape = RoundedCornerShape(18.dp, 18.dp, if (mine) 4.dp else 18.dp, if (mine) 18.dp else 4.dp),
            color = bg, contentColor = fg,
            modifier = Modifier.widthIn(max = 300.dp),
        ) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                if (senderName.isNotEmpty()) {
                    Text(senderName, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
                }
                if (tomb) {
                    Text(stringResource(R.string.chat_msg_deleted), fontStyle = FontStyle.Italic, color = fg.copy(alpha = 0.7f))
                } else if (!reveal) {
                    Text("••••••", color = fg.copy(alpha = 0.7f))
                } else {
                    if (replyPreview != null) {
                        Column(
                            Modifier.padding(bottom = 4.dp).clip8().background(fg.copy(alpha = 0.08f))
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                        ) {
                            Text(replyAuthor, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                            Text(replyPreview, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    if (m.media != null) MediaPart(vm, m, progress, openViewer, share, save, scope)
                    vm.cardOf(m)?.let { card ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Avatar(card.name.ifBlank { card.username }, 36.dp)
                            Column(Modifier.padding(start = 8.dp)) {
                                Text(card.name.ifBlank { card.username }, fontWeight = FontWeight.SemiBold)
                                Text("@" + card.username, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                        if (!mine && card.username != vm.myUsername) {
                            TextButton({ openChatLink(card.username) }) { Text(stringResource(R.string.chat_card_open)) }
                        }
                    }
                    if (!m.body.isNullOrEmpty()) Text(m.body, style = MaterialTheme.typography.bodyLarge)
                }
                Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                    if (m.burn > 0) {
                        Icon(Icons.Rounded.Timer, stringResource(R.string.chat_burn), Modifier.size(12.dp))
                        // the timer's length until it starts, then the time left when last drawn
                        val secs = if (m.burnAt < 0) -m.burnAt else (m.burnAt - System.currentTimeMillis() + 999) / 1000
                        Text(burnLabel(secs.toInt().coerceAtLeast(1)), style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(end = 4.dp))
                    }
                    Text(DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(m.ts)), style = MaterialTheme.typography.labelSmall, color = fg.copy(alpha = 0.7f))
                    if (mine && !tomb) {
                        val (icon, desc) = when (m.status) {
                            "failed" -> Icons.Rounded.ErrorOutline to stringResource(R.string.chat_failed_retry)
                            "read" -> Icons.Rounded.DoneAll to m.status
                            "delivered" -> Icons.Rounded.DoneAll to m.status
                            "sent" -> Icons.Rounded.Check to m.status
                            else -> Icons.Rounded.Schedule to m.status
                        }
                        Icon(icon, desc, Modifier.padding(start = 4.dp).size(13.dp),
                            tint = if (m.status == "failed") MaterialTheme.colorScheme.error else if (m.status == "read") MaterialTheme.colorScheme.primary else fg.copy(alpha = 0.7f))
                    }
                }
                if (mine && m.status == "failed") {
                    Text(stringResource(if (m.mstate == "toolarge") R.string.chat_too_large else R.string.chat_failed_retry),
                        style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}

private fun Modifier.clip8() = this.clip(RoundedCornerShape(8.dp))

/** The attachment: a thumbnail or file row, download or retry, progress, share and save. */
@Composable
private fun MediaPart(
    vm: MainViewModel, m: MessageEntity, progress: Float?,
    openViewer: () -> Unit, share: () -> Unit, save: () -> Unit, scope: CoroutineScope,
) {
    val meta = mediaMetaOf(m) ?: return
    val kind = viewableKind(m)
    val have = remember(m) { vm.hasMedia(m) }
    var bmp by remember(m.key) { mutableStateOf<Bitmap?>(null) }
    if (have && kind == "image") LaunchedEffect(m) { bmp = runCatching { vm.loadImage(m) }.getOrNull() }
    val busy = m.mstate in setOf("downloading", "uploading", "preparing") || (progress != null && progress < 1f)
    Column(Modifier.padding(bottom = 4.dp)) {
        val b = bmp
        if (b != null) {
            Image(
                b.asImageBitmap(), meta.name,
                Modifier.widthIn(max = 260.dp).heightIn(max = 260.dp).clip8().clickable(onClick = openViewer).testTag("bubble_image"),
                contentScale = ContentScale.Fit,
            )
        } else {
            Row(
                Modifier.clip8().background(MaterialTheme.colorScheme.surface.copy(alpha = 0.4f))
                    .clickable(enabled = have, onClick = openViewer).padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Rounded.InsertDriveFile, null, Modifier.size(28.dp))
                Column(Modifier.padding(horizontal = 8.dp).widthIn(max = 170.dp)) {
                    Text(meta.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                    Text(sizeText(meta.size), style = MaterialTheme.typography.labelSmall)
                }
                when {
                    busy -> CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                    m.mstate == "bad" -> Icon(Icons.Rounded.ErrorOutline, stringResource(R.string.chat_media_bad), tint = MaterialTheme.colorScheme.error)
                    !have && !m.mine -> IconButton(MediaTapAction(m, scope, vm), Modifier.size(36.dp)) {
                        Icon(Icons.Rounded.Download, stringResource(R.string.chat_download))
                    }
                    !have && m.mine && m.status == "failed" -> IconButton(MediaTapAction(m, scope, vm), Modifier.size(36.dp)) {
                        Icon(Icons.Rounded.Refresh, stringResource(R.string.chat_failed_retry))
                    }
                }
            }
        }
        if (progress != null && progress < 1f) {
            LinearProgressIndicator(progress = { progress.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth().padding(top = 4.dp))
        }
        if (have && vm.canKeep(m)) {
            Row {
                IconButton(share, Modifier.size(32.dp)) { Icon(Icons.Rounded.Share, stringResource(R.string.chat_share), Modifier.size(18.dp)) }
                IconButton(save, Modifier.size(32.dp)) { Icon(Icons.Rounded.Save, stringResource(R.string.chat_save), Modifier.size(18.dp)) }
            }
        }
    }
}

@Composable
internal fun burnLabel(s: Int): String = when {
    s <= 0 -> stringResource(R.string.chat_burn_off)
    s < 60 -> "${s}s"
    s < 3600 -> "${s / 60}m"
    s < 86400 -> "${s / 3600}h"
    else -> "${s / 86400}d"
}
