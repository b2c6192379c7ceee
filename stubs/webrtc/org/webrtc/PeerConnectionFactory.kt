// Stand-in for the WebRTC engine: the API shape the app calls, no media engine, camera or audio device here.
package org.webrtc

import android.content.Context
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Makes peer connections, sources and tracks. Each factory has one signaling thread, on which its peer
 * connections run their operations and deliver every callback, as the real engine does.
 */
class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor(context: Context) {
            fun createInitializationOptions(): InitializationOptions = InitializationOptions()
        }

        companion object {
            @JvmStatic
            fun builder(context: Context): Builder = Builder(context)
        }
    }

    class Builder internal constructor() {
        fun setAudioDeviceModule(audioDeviceModule: JavaAudioDeviceModule?): Builder = this
        fun setVideoEncoderFactory(encoderFactory: DefaultVideoEncoderFactory?): Builder = this
        fun setVideoDecoderFactory(decoderFactory: DefaultVideoDecoderFactory?): Builder = this

        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory." }
            return PeerConnectionFactory()
        }
    }

    private val signaling: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "webrtc-signaling").apply { isDaemon = true }
    }

    /** Null when a configured ICE server is unusable: no URL, a URL that is not stun:/turn:/turns:, or TURN without credentials. */
    fun createPeerConnection(rtcConfig: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? {
        val ok = rtcConfig.iceServers.all { s ->
            s.urls.isNotEmpty() && s.urls.all { u ->
                u.startsWith("stun:") || ((u.startsWith("turn:") || u.startsWith("turns:")) && s.username.isNotEmpty() && s.password.isNotEmpty())
            }
        }
        return if (ok) PeerConnection(observer, signaling) else null
    }

    fun createAudioSource(constraints: MediaConstraints): AudioSource = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource?): AudioTrack {
        requireNotNull(source) { "source" }
        return AudioTrack(id)
    }

    fun createVideoSource(isScreencast: Boolean): VideoSource = VideoSource()

    fun createVideoTrack(id: String, source: VideoSource?): VideoTrack {
        requireNotNull(source) { "source" }
        return VideoTrack(id)
    }

    /** Stops the signaling thread once the callbacks already queued on it have run. */
    fun dispose() {
        signaling.shutdown()
    }

    companion object {
        @Volatile private var initialized = false

        @JvmStatic
        fun initialize(options: InitializationOptions) {
            initialized = true
        }

        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
