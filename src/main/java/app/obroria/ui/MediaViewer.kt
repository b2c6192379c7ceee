/*
 * Full-screen dialog that shows one message attachment, plus a bottom sheet for picking a contact.
 * MediaViewer loads the attachment once per message key through the view model: images become a
 * Bitmap and anything else a plain File. It then chooses an image, a VideoView player or a
 * MediaPlayer audio button, and falls back to an error text or a spinner. The top bar always
 * offers close, and offers share, save and vault only when vm.canKeep allows it.
 * ContactPickerSheet lists the entries from rememberPeople and reports the tapped one.
 */
package app.obroria.ui

import android.graphics.Bitmap
import android.media.MediaPlayer
import android.widget.VideoView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.obroria.R
import app.obroria.data.MessageEntity
import java.io.File

/** Full-screen viewer of a downloaded image, video or audio attachment, with share, save and vault. */
@Composable
fun MediaViewer(
    vm: MainViewModel,
    m: MessageEntity,
    onDismiss: () -> Unit,
    onShare: () -> Unit,
    onSave: () -> Unit,
    onVault: () -> Unit,
) {
    // Only "image" and "video" are tested here. Any other kind that yields a file is played as
    // audio.
    val kind = viewableKind(m)
    // These three states are keyed on m.key, so opening another message resets the viewer to its
    // loading state.
    var bmp by remember(m.key) { mutableStateOf<Bitmap?>(null) }
    var file by remember(m.key) { mutableStateOf<File?>(null) }
    var failed by remember(m.key) { mutableStateOf(false) }
    // The effect runs once per message key and is cancelled when the key changes or the dialog
    // leaves. runCatching turns a load error into the failed state and not into a crash.
    LaunchedEffect(m.key) {
        runCatching {
            if (kind == "image") bmp = vm.loadImage(m) else file = vm.mediaPlain(m)
        }
        // Image kinds only fill bmp, so a null bitmap from loadImage also counts as a failure, as
        // does a null file for other kinds.
        if (bmp == null && file == null) failed = true
    }
    // usePlatformDefaultWidth = false lets the dialog cover the full screen width and not the
    // platform's narrower dialog width.
    Dialog(onDismiss, DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black).testTag("media_viewer")) {
            val b = bmp
            val f = file
            // Branch order matters. A bitmap wins first; a file goes to video or audio by kind;
            // failed shows the error; anything else means still loading and shows the spinner.
            when {
                b != null -> Image(b.asImageBitmap(), mediaMetaOf(m)?.name, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                f != null && kind == "video" -> VideoPlayer(f)
                f != null -> AudioPlayer(f)
                failed -> Text(stringResource(R.string.chat_media_bad), Modifier.align(Alignment.Center), color = Color.White)
                else -> CircularProgressIndicator(Modifier.align(Alignment.Center))
            }
            // The bar is drawn after the content in the same Box, so it overlays the media at the
            // top on a half-transparent black strip.
            Row(
                Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.5f)).padding(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ViewerAction(Icons.AutoMirrored.Rounded.ArrowBack, stringResource(R.string.dl_close), Color.White, onDismiss)
                Text(mediaMetaOf(m)?.name.orEmpty(), Modifier.weight(1f), color = Color.White, maxLines = 1)
                // Share, save and vault appear only when canKeep is true; close and the file name
                // are always shown.
                if (vm.canKeep(m)) {
                    ViewerAction(Icons.Rounded.Share, stringResource(R.string.chat_share), Color.White, onShare)
                    ViewerAction(Icons.Rounded.Save, stringResource(R.string.chat_save), Color.White, onSave)
                    ViewerAction(Icons.Rounded.Lock, stringResource(R.string.chat_to_vault), Color.White, onVault)
                }
            }
        }
    }
}

/**
 * Wraps a platform VideoView. The factory sets the path and starts playback once the video is
 * prepared, without looping. onRelease stops playback when the view leaves composition.
 */
@Composable
private fun VideoPlayer(f: File) {
    AndroidView(
        factory = { ctx -> VideoView(ctx).apply { setVideoPath(f.path); setOnPreparedListener { it.isLooping = false; start() } } },
        modifier = Modifier.fillMaxSize(),
        onRelease = { it.stopPlayback() },
    )
}

/**
 * A round play/pause button for audio. The MediaPlayer is prepared synchronously when first
 * remembered for a file. If setDataSource or prepare throws, player is null and taps do nothing.
 */
@Composable
private fun AudioPlayer(f: File) {
    // This flag mirrors the player only for choosing the icon and its description.
    var playing by remember { mutableStateOf(false) }
    val player = remember(f) {
        runCatching { MediaPlayer().apply { setDataSource(f.path); prepare() } }.getOrNull()
    }
    // Keyed on player, the effect installs a completion listener that resets the icon to play when
    // the audio ends. It releases the player when the composable leaves or the player instance
    // changes.
    DisposableEffect(player) {
        player?.setOnCompletionListener { playing = false }
        onDispose { runCatching { player?.release() } }
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // A tap pauses or starts the player and updates the icon flag to match. On MediaPlayer,
        // start after playback has completed restarts from the beginning.
        IconButton({
            val p = player ?: return@IconButton
            if (p.isPlaying) { p.pause(); playing = false } else { p.start(); playing = true }
        }, Modifier.size(96.dp)) {
            Icon(
                if (playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                stringResource(if (playing) R.string.voice_pause else R.string.chat_play),
                Modifier.size(72.dp), tint = Color.White,
            )
        }
    }
}

/** Picks one of the user's direct contacts to send as a card: onPick(username, name). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactPickerSheet(vm: MainViewModel, onDismiss: () -> Unit, onPick: (String, String) -> Unit) {
    // Each entry is destructured below as (key, name, username), with the first component used as
    // the list key.
    val people = rememberPeople(vm)
    // skipPartiallyExpanded opens the sheet straight to full height.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 16.dp)) {
            Text(stringResource(R.string.chat_pick_contact), style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(8.dp))
            // With no people, the message appears above an empty list.
            if (people.isEmpty()) Text(stringResource(R.string.chat_no_contacts), Modifier.padding(8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The list is capped at 420.dp and scrolls within that height inside the sheet.
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // LazyColumn keys must be unique, so two entries with the same first component
                // would throw. Every item shares one contentType, so item compositions can be
                // reused for any row.
                items(people, key = { it.first }, contentType = ContactPickerItemsDefault) { (_, name, username) ->
                    ListItem(
                        leadingContent = { Avatar(name, 38.dp) },
                        headlineContent = { Text(name) },
                        supportingContent = { Text("@$username") },
                        modifier = Modifier.clickable(onClick = ContactPickClick(onPick, username, name)),
                    )
                }
            }
        }
    }
}

