// Stand-in for the WebRTC engine: the API shape the app calls, no media engine, camera or audio device here.
package org.webrtc

/** Where a capturer would put its frames; nothing is drawn here. */
class SurfaceTextureHelper private constructor() {
    fun dispose() {}

    companion object {
        @JvmStatic
        fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper = SurfaceTextureHelper()
    }
}
