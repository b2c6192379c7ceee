// Stand-in for the WebRTC engine: the API shape the app calls, no media engine, camera or audio device here.
package org.webrtc

/** Something a [VideoTrack] can be attached to (a renderer). No frames flow in this stand-in. */
interface VideoSink
