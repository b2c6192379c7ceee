/*
 * Renders the action icons at the end of a chat's top bar. A one-to-one chat with a known peer
 * gets voice and video call buttons. Every chat gets a button that flips the shared hidden flag,
 * and an overflow button that opens a dropdown of menu items. The caller owns all state as
 * MutableState objects. This code only flips hidden and menu, and hands menu, confirmLeave,
 * safetyFor and error on to ChatScreenMenuItems inside the dropdown.
 */
package app.obroria.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.obroria.R
import kotlinx.coroutines.CoroutineScope

@Composable
fun RowScope.ChatScreenTopBarActions(
    isGroup: Boolean,
    peer: String?,
    startCall: (conversationId: String, video: Boolean) -> Unit,
    convId: String,
    hidden: MutableState<Boolean>,
    menu: MutableState<Boolean>,
    peerId: String,
    scope: CoroutineScope,
    vm: MainViewModel,
    ctx: Context,
    confirmLeave: MutableState<Boolean>,
    safetyFor: MutableState<String?>,
    error: MutableState<String?>
) {
    // Call buttons need both a non-group chat and a non-null peer. A group, or a chat whose peer
    // is null, shows only the hidden toggle and the menu.
    if (!isGroup && peer != null) {
        // Both call buttons pass the same convId, and the Boolean picks the call type: false here
        // for voice, true below for video.
        IconButton({ startCall(convId, false) }, modifier = Modifier.size(40.dp)) { Icon(Icons.Default.Call, stringResource(R.string.chat_call), Modifier.size(17.dp)) }
        IconButton({ startCall(convId, true) }, modifier = Modifier.size(40.dp)) { Icon(Icons.Default.Videocam, stringResource(R.string.chat_video_call), Modifier.size(17.dp)) }
    }
    // Each tap inverts the current value, so true becomes false and false becomes true.
    IconButton(onClick = { hidden.value = !hidden.value }, modifier = Modifier.size(40.dp)) { ChatScreenHiddenIcon(hidden) }
    // The Box wraps the overflow button so the dropdown opens anchored at that button.
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(onClick = { menu.value = true }, modifier = Modifier.size(40.dp)) { Icon(Icons.Default.MoreVert, stringResource(R.string.chat_more), Modifier.size(16.dp)) }
        // Dismissing the menu, for example by tapping outside it, sets menu back to false. The
        // items receive the same state, so they can close it too.
        DropdownMenu(menu.value, { menu.value = false }) {
            ChatScreenMenuItems(
                isGroup,
                peer,
                peerId,
                scope,
                vm,
                ctx,
                menu,
                confirmLeave,
                safetyFor,
                error
            )
        }
    }
}
