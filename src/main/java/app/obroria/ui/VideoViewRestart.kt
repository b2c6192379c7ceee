package app.obroria.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import org.webrtc.EglBase
import org.webrtc.VideoTrack

/** Captures the arguments of a video view so it can be composed again later. */
class VideoViewRestart(
    val track: VideoTrack?,
    val eglContext: EglBase.Context?,
    val mirror: Boolean,
    val mediaOverlay: Boolean,
    val modifier: Modifier,
    val changed: Int
) : Function2<Composer, Int, Any?> {

    /**
     * Forwards the captured arguments unchanged, adding the composer and flags given when the view
     * is composed again.
     */
    override fun invoke(composer: Composer, flags: Int): Any? {
        return restartVideoView(track, eglContext, mirror, mediaOverlay, modifier, changed, composer, flags)
    }
}
