// Stand-in for the WebRTC engine: the API shape the app calls, no media engine, camera or audio device here.
package org.webrtc

class RtpReceiver internal constructor(private val track: MediaStreamTrack?) {
    fun track(): MediaStreamTrack? = track
}
