// Stand-in for the WebRTC engine: the API shape the app calls, no media engine, camera or audio device here.
package org.webrtc

/** One negotiated m-line; [receiver] carries the remote track of that m-line. */
class RtpTransceiver internal constructor(val receiver: RtpReceiver)
