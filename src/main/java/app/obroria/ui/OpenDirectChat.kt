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
    // runCatching also catches cancellation, so that too becomes an error message here.
    runCatching { vm.openDirect(u) }.onSuccess { onOpenChat(it) }.onFailure { errorState.value = errorText(ctx, it) }
}
