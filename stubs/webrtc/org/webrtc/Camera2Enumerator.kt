// Stand-in for the WebRTC engine: the API shape the app calls, no media engine, camera or audio device here.
package org.webrtc

import android.content.Context

/** Lists the one camera of this stand-in: "front", facing front. */
class Camera2Enumerator(context: Context) {
    val deviceNames: Array<String> get() = arrayOf(FRONT)

    fun isFrontFacing(deviceName: String): Boolean = deviceName == FRONT

    /** Null for a name that is not in [deviceNames]. */
    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer? =
        if (deviceName in deviceNames) Camera2Capturer(deviceName) else null

    private companion object {
        const val FRONT = "front"
    }
}

/** Tracks the capture state (initialized, started, disposed) and marks its observer as fed while started. */
private class Camera2Capturer(private val deviceName: String) : CameraVideoCapturer {
    private var observer: CapturerObserver? = null
    private var disposed = false

    @Synchronized
    override fun initialize(surfaceTextureHelper: SurfaceTextureHelper?, context: Context, capturerObserver: CapturerObserver) {
        check(!disposed) { "capturer disposed" }
        observer = capturerObserver
    }

    @Synchronized
    override fun startCapture(width: Int, height: Int, framerate: Int) {
        check(!disposed) { "capturer disposed" }
        val o = checkNotNull(observer) { "initialize() has not been called" }
        require(width > 0 && height > 0 && framerate > 0) { "bad capture format ${width}x$height@$framerate" }
        o.capturing = true
    }

    @Synchronized
    override fun stopCapture() {
        observer?.capturing = false
    }

    @Synchronized
    override fun dispose() {
        stopCapture()
        disposed = true
    }

    /** There is no other camera to switch to, so the capturer stays on [deviceName]. */
    override fun switchCamera(switchEventsHandler: CameraVideoCapturer.CameraSwitchHandler?) {}
}
