/*
 * Builds the chat screen's overflow menu items and routes each choice into caller-owned state or
 * the view model. Each click first sets menuState to false to close the menu, then either raises a
 * flag for the caller to act on or launches a block-status change on the given scope, with any
 * failure reported as text in errorState.
 */
package app.obroria.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Entries of the chat screen's overflow menu: leaving for groups,
// safety number, block and unblock for direct chats.
internal class ChatScreenMenuContent(
    private val isGroup: Boolean,
    private val peer: String?,
    private val peerId: String,
    private val scope: CoroutineScope,
    private val vm: MainViewModel,
    private val ctx: Context,
    private val menuState: MutableState<Boolean>,
    private val confirmLeaveState: MutableState<Boolean>,
    private val safetyForState: MutableState<String?>,
    private val errorState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(dropdownMenu: ColumnScope) {
        // Groups get only the leave entry; a direct chat whose peer is null gets no entries at
        // all.
        if (isGroup) {
            DropdownMenuItem(
                text = { Text("Leave group") },
                onClick = {
                    menuState.value = false
                    confirmLeaveState.value = true
                },
            )
        } else if (peer != null) {
            // Stores peerId rather than peer, though this entry only appears when peer is
            // non-null.
            DropdownMenuItem(
                text = { Text("Safety number") },
                onClick = {
                    menuState.value = false
                    safetyForState.value = peerId
                },
            )
            DropdownMenuItem(
                text = { Text("Block") },
                onClick = {
                    menuState.value = false
                    scope.launch {
                        // runCatching stops a failing setBlocked from escaping the coroutine; only
                        // its exception is used.
                        val error = runCatching { vm.setBlocked(peer, true) }.exceptionOrNull()
                        if (error != null) errorState.value = errorText(ctx, error)
                    }
                },
            )
            DropdownMenuItem(
                text = { Text("Unblock") },
                onClick = {
                    menuState.value = false
                    scope.launch {
                        // Success leaves errorState unchanged, so an earlier message stays until
                        // something else resets it.
                        val error = runCatching { vm.setBlocked(peer, false) }.exceptionOrNull()
                        if (error != null) errorState.value = errorText(ctx, error)
                    }
                },
            )
        }
    }
}
