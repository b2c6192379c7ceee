// Stand-in for the WebRTC engine: the API shape the app calls, no media engine, camera or audio device here.
package org.webrtc

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager

/** Lists the device's cameras as its CameraManager reports them; a device may have none. */
class Camera2Enumerator(context: Context) {
    private val cameras = context.getSystemService(CameraManager::class.java)

    val deviceNames: Array<String> get() = cameras.cameraIdList

    fun isFrontFacing(deviceName: String): Boolean =
        cameras.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT

    /** Null for a name that is not in [deviceNames]. */
    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer? =
        if (deviceName in deviceNames) Camera2Capturer(deviceName) else null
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

    /** Switching is not modelled: the capturer stays on [deviceName]. */
    override fun switchCamera(switchEventsHandler: CameraVideoCapturer.CameraSwitchHandler?) {}
}
