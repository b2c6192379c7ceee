// Stand-in for the WebRTC engine: the API shape the app calls, no media engine, camera or audio device here.
package org.webrtc

/** Keeps the sinks attached to it; dispose() detaches them all, after which removeSink is a no-op. */
class VideoTrack internal constructor(id: String) : MediaStreamTrack(id, "video") {
    private val sinks = LinkedHashSet<VideoSink>()

    fun addSink(sink: VideoSink) {
        checkAlive()
        synchronized(sinks) { sinks.add(sink) }
    }

    fun removeSink(sink: VideoSink) {
        synchronized(sinks) { sinks.remove(sink) }
    }

    override fun dispose() {
        synchronized(sinks) { sinks.clear() }
        super.dispose()
    }
}
