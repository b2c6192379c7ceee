package app.obroria.ui

import androidx.compose.runtime.DisposableEffectResult

/** [DisposableEffectResult] that clears the open conversation when disposed. */
class ConversationCloser(
    private val vm: MainViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        // Null means no conversation is open; this runs on leaving composition or on key change.
        vm.openConversation(null)
    }
}
