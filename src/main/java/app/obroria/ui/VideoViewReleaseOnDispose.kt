package app.obroria.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import org.webrtc.SurfaceViewRenderer

/** Releases the renderer held in the view state; failures are ignored. */
class VideoViewReleaseOnDispose(
    val scope: DisposableEffectScope,
    val viewState: MutableState<SurfaceViewRenderer?>
) : DisposableEffectResult {

    override fun dispose() {
        // A null renderer is skipped; runCatching swallows release errors, so disposal never
        // throws.
        runCatching { viewState.value?.release() }
    }
}
