/*
 * A WebRTC SDP observer that ignores successes and logs failures as warnings. It is open, so
 * subclasses override only the callbacks they need.
 */
package app.obroria.call

import android.util.Log
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** Observer vazio; erros só são registrados. */
open class SimpleSdp : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription) {}
    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String?) { Log.w("ObroriaCall", "sdp create: $error") }
    override fun onSetFailure(error: String?) { Log.w("ObroriaCall", "sdp set: $error") }
}
