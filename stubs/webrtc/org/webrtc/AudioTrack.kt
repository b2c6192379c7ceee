// Stand-in for the WebRTC engine: the API shape the app calls, no media engine, camera or audio device here.
package org.webrtc

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id, "audio")
