// Stand-in for the WebRTC engine: the API shape the app calls, no media engine, camera or audio device here.
package org.webrtc

/** The shared rendering context; renderers and the video codecs take its [eglBaseContext]. */
class EglBase private constructor() {
    class Context internal constructor()

    val eglBaseContext = Context()

    companion object {
        @JvmStatic
        fun create(): EglBase = EglBase()
    }
}
