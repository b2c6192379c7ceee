// Stand-in for the WebRTC engine: the API shape the app calls, no media engine, camera or audio device here.
package org.webrtc

class DefaultVideoEncoderFactory(eglContext: EglBase.Context?, enableIntelVp8Encoder: Boolean, enableH264HighProfile: Boolean)
