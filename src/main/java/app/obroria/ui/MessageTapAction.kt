/*
 * Turns a tap on a message into exactly one action, checked in order: in selection mode it toggles
 * the message key in the shared selected list; otherwise it retries the message or opens it in the
 * viewer.
 */
package app.obroria.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import app.obroria.data.MessageEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MessageTapAction(
    private val selecting: Boolean,
    private val sel: Boolean,
    private val selected: SnapshotStateList<String>,
    private val m: MessageEntity,
    private val scope: CoroutineScope,
    private val vm: MainViewModel,
    private val viewerFor: MutableState<MessageEntity?>,
) : () -> Unit {
    override operator fun invoke() {
        if (selecting) {
            if (sel) selected.remove(m.key) else selected.add(m.key)
        } else if (m.status == "failed" && m.mstate != "toolarge") {
            // A failed message is retried in the coroutine scope unless its mstate is "toolarge";
            // such a message falls through to nothing.
            scope.launch { retryFailedMessage(vm, m) }
        } else if (!m.deleted && m.dstate == "ok" && viewableKind(m) != null && vm.hasMedia(m)) {
            viewerFor.value = m
        }
    }
}
