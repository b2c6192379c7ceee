// Stand-in for the WebRTC engine: the API shape the app calls, no media engine, camera or audio device here.
package org.webrtc

import android.content.Context
import android.view.SurfaceView

/** A SurfaceView that a [VideoTrack] can be attached to; it holds its settings, no frames are drawn. */
class SurfaceViewRenderer(context: Context) : SurfaceView(context), VideoSink {
    private var initialized = false
    private var hardwareScaler = false
    private var mirror = false
    private var scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL

    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {
        check(!initialized) { "Already initialized" }
        initialized = true
    }

    fun setEnableHardwareScaler(enabled: Boolean) { hardwareScaler = enabled }

    fun setMirror(mirror: Boolean) { this.mirror = mirror }

    fun setScalingType(scalingType: RendererCommon.ScalingType) { this.scalingType = scalingType }

    /** Back to uninitialized; init may be called again. */
    fun release() { initialized = false }
}
