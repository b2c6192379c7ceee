// Stand-in for the WebRTC engine: the API shape the app calls, no media engine, camera or audio device here.
package org.webrtc

/** Only the mandatory list is read: OfferToReceiveAudio / OfferToReceiveVideo = "true" or "false". */
class MediaConstraints {
    class KeyValuePair(internal val key: String, internal val value: String)

    val mandatory: MutableList<KeyValuePair> = ArrayList()
}
