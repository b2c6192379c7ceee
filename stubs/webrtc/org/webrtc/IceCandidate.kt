// Stand-in for the WebRTC engine: the API shape the app calls, no media engine, camera or audio device here.
package org.webrtc

class IceCandidate(val sdpMid: String?, val sdpMLineIndex: Int, val sdp: String)
