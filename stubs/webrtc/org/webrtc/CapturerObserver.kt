// Stand-in for the WebRTC engine: the API shape the app calls, no media engine, camera or audio device here.
package org.webrtc

/** What a capturer feeds: the video source's input. Tracks whether a capturer is started on it. */
class CapturerObserver internal constructor() {
    @Volatile internal var capturing = false
}
