// Stand-in for the WebRTC engine: the API shape the app calls, no media engine, camera or audio device here.
package org.webrtc

/** Base of [AudioTrack] and [VideoTrack]: an id, a kind ("audio"/"video") and the enabled flag. */
open class MediaStreamTrack internal constructor(internal val trackId: String, internal val kind: String) {
    @Volatile private var on = true
    @Volatile private var disposed = false

    fun enabled(): Boolean { checkAlive(); return on }

    /** A disabled track stays negotiated; the real engine would send silence or black frames. */
    fun setEnabled(enable: Boolean): Boolean { checkAlive(); on = enable; return true }

    open fun dispose() { disposed = true }

    internal fun checkAlive() = check(!disposed) { "MediaStreamTrack has been disposed." }
}
