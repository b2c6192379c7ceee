// Stand-in for the WebRTC engine: the API shape the app calls, no media engine, camera or audio device here.
package org.webrtc

import android.content.Context

interface CameraVideoCapturer {
    /** Only named by Camera2Enumerator.createCapturer; no camera events here. */
    interface CameraEventsHandler

    /** Only named by switchCamera; no switch results are reported here. */
    interface CameraSwitchHandler

    fun initialize(surfaceTextureHelper: SurfaceTextureHelper?, context: Context, capturerObserver: CapturerObserver)
    fun startCapture(width: Int, height: Int, framerate: Int)
    fun stopCapture()
    fun dispose()
    fun switchCamera(switchEventsHandler: CameraSwitchHandler?)
}
