// Stand-in for the WebRTC engine: the API shape the app calls, no media engine, camera or audio device here.
package org.webrtc

/** An offer or answer: its [type] and the SDP text. */
class SessionDescription(internal val type: Type, val description: String) {
    enum class Type { OFFER, ANSWER }
}
