// Stand-in for the WebRTC engine: the API shape the app calls, no media engine, camera or audio device here.
package org.webrtc

/** Only named in PeerConnection.Observer; this stand-in delivers none (unified plan reports tracks through onTrack). */
class MediaStream private constructor()
