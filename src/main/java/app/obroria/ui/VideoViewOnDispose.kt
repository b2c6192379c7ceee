/*
 * Compose dispose callback that unhooks a video renderer from its WebRTC track when the effect
 * leaves composition.
 */
package app.obroria.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/** Detaches the renderer from the track; failures are ignored. */
class VideoViewOnDispose(
    val track: VideoTrack?,
    val renderer: SurfaceViewRenderer?,
    val scope: DisposableEffectScope
) : DisposableEffectResult {

    override fun dispose() {
        val t = track
        val r = renderer
        // Skips detaching when either the track or the renderer is absent.
        if (t != null && r != null) {
            runCatching { t.removeSink(r) }
        }
    }
}
