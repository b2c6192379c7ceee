/*
 * Asks the view model to open a direct chat with u; success passes the result to onOpenChat, and
 * failure puts errorText's message into errorState.
 */
package app.obroria.ui

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun openDirectChat(
    vm: MainViewModel,
    u: String,
    onOpenChat: (String) -> Unit,
    ctx: Context,
    errorState: MutableState<String?>,
) {
    runCatching { vm.openDirect(u) }.onSuccess { onOpenChat(it) }.onFailure { errorState.value = errorText(ctx, it) }
}

private suspend fun openDirectChat(model: MainViewModel, user: String) {
    runCatching { model.openDirect(user) }
}
