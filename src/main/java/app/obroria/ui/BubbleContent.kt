/*
 * Renders one chat message row: it tints the row, works out what the bubble shows (sender name,
 * progress for this message's key, reply quote and author) and passes these, with remembered
 * callbacks, to Bubble. The callbacks share the `selected` key list, so while selecting, a tap on
 * media toggles selection instead of opening it. Chat links reuse a writable direct conversation
 * with the peer or ask the view model to open or create one, and a failure is reported through the
 * `error` state.
 */
package app.obroria.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import app.obroria.R
import app.obroria.data.ConversationEntity
import app.obroria.data.MessageEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class BubbleContent(
    private val sel: Boolean,
    private val m: MessageEntity,
    private val highlightKey: MutableState<String?>,
    private val vm: MainViewModel,
    private val isGroup: Boolean,
    private val c: ConversationEntity,
    private val q: MessageEntity?,
    private val selecting: Boolean,
    private val scope: CoroutineScope,
    private val saveMedia: (MessageEntity) -> Unit,
    private val onOpenChat: (String) -> Unit,
    private val ctx: Context,
    private val hidden: MutableState<Boolean>,
    private val progress: State<Map<String, Float>>,
    private val selected: SnapshotStateList<String>,
    private val viewerFor: MutableState<MessageEntity?>,
    private val error: MutableState<String?>,
) {
    /**
     * Declared as an operator so a built instance can be called like a composable function, e.g.
     * `BubbleContent(...)()`.
     */
    @Composable
    operator fun invoke() {
        // Selected rows get the selection tint, the highlighted message a faint primary tint.
        val rowMod = Modifier
            .fillMaxWidth()
            .background(
                if (sel) selectionTint()
                else if (m.key == highlightKey.value) MaterialTheme.colorScheme.primary.copy(alpha = 0.22f)
                else Color.Transparent,
            )
        Box(modifier = rowMod, contentAlignment = Alignment.TopStart) {
            val reveal = !hidden.value
            // Only other people's messages in groups get a name; own messages and non-group chats
            // pass an empty string.
            val senderName = if (isGroup && !m.mine) vm.senderName(c, m.senderId) else ""
            val prog = progress.value[m.key]
            val replyPreview = if (m.replyTo != null) quoteText(q) else null
            // Null when there is no quoted message, and turned into an empty string where Bubble
            // is called.
            val replyAuthor =
                q?.let { if (it.mine) stringResource(R.string.reply_you) else vm.senderName(c, it.senderId) }
            // Keyed on `sel` and `m` so the lambda sees the current selection; with stale keys it
            // could add a key that is already selected instead of removing it.
            val toggleSelect = remember(sel, m) {
                {
                    if (sel) selected.remove(m.key) else selected.add(m.key)
                    // Returning Unit makes the lambda a `() -> Unit` rather than returning the
                    // Boolean from add or remove.
                    Unit
                }
            }
            // Outside selection mode the viewer opens only after `mediaPlain` returns non-null; a
            // null result leaves `viewerFor` unchanged.
            val openViewer = remember(selecting, sel, m, scope, vm) {
                {
                    when {
                        selecting -> if (sel) selected.remove(m.key) else selected.add(m.key)
                        else -> scope.launch {
                            val plain = vm.mediaPlain(m)
                            if (plain != null) viewerFor.value = m
                        }
                    }
                    Unit
                }
            }
            val share = remember(m, scope, vm) {
                {
                    scope.launch {
                        vm.shareMedia(m)
                    }
                    Unit
                }
            }
            val save = remember(saveMedia, m) { { saveMedia(m) } }
            val openChatLink = remember(scope, vm, onOpenChat, ctx) {
                // An anonymous function is used so the callback takes the peer name as a typed
                // parameter.
                fun(peer: String) {
                    scope.launch {
                        // A direct conversation with this peer is reused only if it can still be
                        // written to.
                        val known = vm.conversations.value.firstOrNull { it.kind == "direct" && it.peerUsername == peer && it.canWrite() }
                        if (known != null) {
                            onOpenChat(known.id)
                        } else {
                            // A null id from `openOrCreate` shows the invite error string instead
                            // of opening a chat.
                            vm.openOrCreate(peer)?.let { onOpenChat(it) }
                                ?: run { error.value = ctx.getString(R.string.invite_bad) }
                        }
                    }
                    Unit
                }
            }
            Bubble(
                vm = vm, m = m, reveal = reveal, senderName = senderName,
                progress = prog,
                replyPreview = replyPreview,
                replyAuthor = replyAuthor ?: "",
                toggleSelect = toggleSelect,
                openViewer = openViewer,
                share = share,
                save = save,
                openChatLink = openChatLink,
            )
        }
    }
}
