// Stand-in for the WebRTC engine: the API shape the app calls, no media engine, camera or audio device here.
package org.webrtc

/** Only named in PeerConnection.Observer; this stand-in opens no data channels. */
class DataChannel private constructor()
