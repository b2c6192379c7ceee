package app.obroria.ui

import androidx.compose.runtime.DisposableEffectResult
import app.obroria.media.VoiceRecorder

/**
 * [DisposableEffectResult] helper that cancels the recorder when
 * [ChatScreen] leaves the composition.
 */
class ChatScreenRecorderDisposer(
    private val recorder: VoiceRecorder,
) : DisposableEffectResult {
    override fun dispose() {
        // Called on every dispose, so cancel() must tolerate a recorder that is idle.
        recorder.cancel()
    }
}
