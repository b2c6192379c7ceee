/*
 * Wraps openDirectChat as a (String) -> Unit callback, so a caller holding only a user string can
 * start the suspending call in the given scope.
 */
package app.obroria.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OpenChatAction(
    private val scope: CoroutineScope,
    private val vm: MainViewModel,
    private val onOpenChat: (String) -> Unit,
    private val ctx: Context,
    private val errorState: MutableState<String?>,
) : (String) -> Unit {
    override operator fun invoke(u: String) {
        scope.launch { openDirectChat(vm, u, onOpenChat, ctx, errorState) }
    }
}
