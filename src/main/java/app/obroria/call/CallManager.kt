/*
 * Runs one WebRTC audio or video call with one peer, driven by user actions (start, accept,
 * hangup, toggles) and by server frames passed to onFrame. Most session work is moved onto a
 * single-thread dispatcher, so the peer connection, the early-offer slot and the pending ICE queue
 * are changed from that one thread. The caller asks for call.start, builds its peer connection and
 * creates the offer only when call.accepted arrives. The callee rings, builds its connection on
 * accept, then answers the offer it received or stored earlier. Remote candidates wait in a queue
 * until a remote description is set, and cleanup releases every resource, clears the ui state and
 * calls onFinished.
 */
package app.obroria.call

import android.content.Context
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import app.obroria.data.ApiException
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Orquesta una llamada 1-a-1 vía WebRTC + señalización del servidor.
 * Un proceso = una llamada. Expuesta como mini-estado para que la
 * pantalla/overlay se suscriban.
 *
 * Todo el manejo de sesión va en [dispatcher] (single-thread) para serializarlo.
 */
class CallManager(
    private val app: Context,
    private val scope: CoroutineScope,
    private val send: (JsonObject) -> Boolean,
    private val request: suspend (String, Map<String, JsonElement>) -> JsonObject,
    private val nameOf: suspend (String) -> String,
    private val onIncoming: (CallUi) -> Unit,
    private val onFinished: () -> Unit,
) {
    /**
     * Null means no call. A non-null value is the single live call, and its id stays empty on the
     * caller side until call.start returns one. start, accept and incoming frames all check this
     * value.
     */
    private val _ui = MutableStateFlow<CallUi?>(null)
    val ui: StateFlow<CallUi?> = _ui.asStateFlow()
    private val _local = MutableStateFlow<VideoTrack?>(null)
    val localVideo: StateFlow<VideoTrack?> = _local.asStateFlow()
    private val _remote = MutableStateFlow<VideoTrack?>(null)
    val remoteVideo: StateFlow<VideoTrack?> = _remote.asStateFlow()
    /**
     * Holds a short code ("busy", "failed", "rejected", "noanswer", "lost") for the screen.
     * cleanup does not reset it, so it stays until clearError is called.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    fun clearError() { _error.value = null }

    /**
     * Created on first use and shared by the encoder and decoder factories and the capture helper.
     * cleanup does not release it, so later calls reuse the same context.
     */
    val egl: EglBase by lazy { EglBase.create() }

    /**
     * Coroutines on this dispatcher run on one thread, but they can still interleave at suspension
     * points such as nameOf or request. That is why start checks _ui again after each one.
     */
    private val exec = Executors.newSingleThreadExecutor()
    private val dispatcher = exec.asCoroutineDispatcher()

    private var pc: PeerConnection? = null
    private var factory: PeerConnectionFactory? = null
    private var adm: JavaAudioDeviceModule? = null
    private var capturer: CameraVideoCapturer? = null
    private var helper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    private var audioSource: AudioSource? = null
    private var videoTrack: VideoTrack? = null
    private var audioTrack: AudioTrack? = null
    private var ringtone: Ringtone? = null
    private var vibrator: Vibrator? = null
    /**
     * Saved by setAudioRoute the first time it switches into communication mode, and restored by
     * cleanup.
     */
    private var prevAudioMode = AudioManager.MODE_NORMAL
    /**
     * Comes from the call.start response or the incoming frame. prepare reads it, so it must be
     * set before prepare runs.
     */
    private var ice: List<PeerConnection.IceServer> = emptyList()
    /**
     * Becomes true only after a remote description is set successfully. Until then, received
     * candidates go into pendingIce, because addIceCandidate needs a remote description.
     */
    private var remoteSet = false
    /**
     * Holds an offer that arrived while the callee had no peer connection yet; accept replays it.
     * A newer offer replaces an older one.
     */
    private var earlyOffer: String? = null
    private val pendingIce = ArrayList<IceCandidate>()
    private var disconnectJob: Job? = null // ventana de gracia en "desconectado"

    // ──────────────── Inicio (llamante) ────────────────

    fun start(conv: String, video: Boolean) {
        // Only one call at a time. This check runs on the caller's thread; it is made again on the
        // dispatcher after the name lookup, so a second tap before the ui is set starts nothing.
        if (_ui.value != null) return
        scope.launch(dispatcher) {
            val nm = nameOf(conv)
            if (_ui.value != null) return@launch
            // The CallUi has an empty id, is outgoing and is in the Ringing phase. Video calls
            // start on the loudspeaker and audio calls start on the earpiece.
            _ui.value = CallUi("", conv, nm, video, false, CallPhase.Ringing, speaker = video)
            try {
                val r = request("call.start", mapOf("conv" to JsonPrimitive(conv), "media" to JsonPrimitive(if (video) "video" else "audio")))
                val id = r["call"]?.str ?: throw IllegalStateException("sin id")
                // hangup sends nothing while the id is still empty. This branch is what ends a
                // call on the server when the user cancelled it during the call.start request.
                if (_ui.value == null) { // cancelada mientras invitaba
                    send(buildJsonObject { put("t", "call.end"); put("call", id) }); return@launch
                }
                ice = parseIce(r["ice"])
                // The id is stored before prepare. That lets signal() address candidates, and it
                // lets endOnServer end the call remotely if prepare throws.
                _ui.update { it?.copy(id = id) }
                prepare(video)
                setAudioRoute(video)
                // la oferta se envía al recibir call.accepted
            } catch (e: Exception) {
                Log.w(TAG, "start falló: ${e.message}")
                // For example, an ApiException with code "busy" shows "busy"; any other failure,
                // including a missing id, shows "failed".
                _error.value = if ((e as? ApiException)?.code == "busy") "busy" else "failed"
                // Once the server has assigned an id, the call is ended there too, so the callee stops ringing.
                endOnServer()
                cleanup()
            }
        }
    }

    // ──────────────── Aceptar / colgar / toggles ────────────────

    fun accept() {
        val u = _ui.value ?: return
        // Only an incoming call that is still ringing can be accepted. A second tap finds the
        // phase at Connecting and does nothing.
        if (!u.incoming || u.phase != CallPhase.Ringing) return
        scope.launch(dispatcher) {
            stopRinging()
            _ui.update { it?.copy(phase = CallPhase.Connecting, speaker = u.video) }
            try {
                prepare(u.video)
                setAudioRoute(u.video)
                // The peer connection exists before the server is told. An offer that arrives
                // during this request goes straight to handleOffer, and one that came earlier is
                // replayed from earlyOffer on the next line.
                request("call.accept", mapOf("call" to JsonPrimitive(u.id)))
                earlyOffer?.let { handleOffer(it) }
                earlyOffer = null
            } catch (e: Exception) {
                Log.w(TAG, "accept falló: ${e.message}")
                _error.value = "failed"
                // The caller is told the call is over instead of waiting on it.
                send(buildJsonObject { put("t", "call.end"); put("call", u.id) })
                cleanup()
            }
        }
    }

    /**
     * While an incoming call rings, hanging up sends a rejection; in every other phase it sends
     * call.end. The frame is sent on the calling thread, and the teardown runs on the dispatcher.
     */
    fun hangup() {
        val u = _ui.value ?: return
        if (u.id.isNotEmpty())
            send(buildJsonObject { put("t", if (u.incoming && u.phase == CallPhase.Ringing) "call.reject" else "call.end"); put("call", u.id) })
        scope.launch(dispatcher) { cleanup() }
    }

    /**
     * Flips the enabled flag of the local audio track, so the track stays attached to the
     * connection.
     */
    fun toggleMute() {
        val u = _ui.value ?: return
        val m = !u.muted
        audioTrack?.setEnabled(!m)
        _ui.update { it?.copy(muted = m) }
    }

    /**
     * setAudioRoute also puts the device into communication mode if it is not already there.
     */
    fun toggleSpeaker() {
        val u = _ui.value ?: return
        val s = !u.speaker
        setAudioRoute(s)
        _ui.update { it?.copy(speaker = s) }
    }

    /**
     * Does nothing on audio calls. On video calls it only enables or disables the local video
     * track.
     */
    fun toggleCamera() {
        val u = _ui.value ?: return
        if (!u.video) return
        val on = !u.camOn
        videoTrack?.setEnabled(on) // la RTP lleva la pista deshabilitada
        _ui.update { it?.copy(camOn = on) }
    }

    /**
     * Does nothing when no capturer exists, as in audio calls. The null handler means no result
     * callback is made.
     */
    fun flipCamera() {
        capturer?.switchCamera(null)
    }

    // ──────────────── Señales entrantes ────────────────

    suspend fun onFrame(f: JsonObject) {
        // Incoming frames run their name lookup off the dispatcher first. The other handled types
        // run on the dispatcher, and unknown types are ignored.
        when (f["t"]?.str) {
            "call.incoming" -> onIncomingFrame(f)
            "call.signal" -> withContext(dispatcher) { onSignal(f) }
            "call.accepted" -> withContext(dispatcher) { onAccepted() }
            "call.ended" -> withContext(dispatcher) {
                // An end frame for a different id, such as a late one for an earlier call, is
                // ignored.
                if (f["call"]?.str == _ui.value?.id) {
                    // The reasons "rejected" and "missed" map to error codes. Any other reason
                    // cleans up without setting an error.
                    val r = f["reason"]?.str
                    if (r == "rejected") _error.value = "rejected"
                    else if (r == "missed") _error.value = "noanswer"
                    cleanup()
                }
            }
        }
    }

    private suspend fun onIncomingFrame(f: JsonObject) {
        // A frame without a call id or conversation is dropped.
        val id = f["call"]?.str ?: return
        val conv = f["conv"]?.str ?: return
        val video = f["media"]?.str == "video"
        val nm = nameOf(conv)
        withContext(dispatcher) {
            // While busy, a different call is rejected. A repeat of the current call's own id is
            // only ignored, so a duplicate delivery does not reject it.
            if (_ui.value != null) { // ocupado
                if (_ui.value?.id != id) send(buildJsonObject { put("t", "call.reject"); put("call", id) })
                return@withContext
            }
            // Stored now because prepare, which reads it, runs later in accept.
            ice = parseIce(f["ice"])
            val u = CallUi(id, conv, nm, video, true, CallPhase.Ringing)
            _ui.value = u
            startRinging()
            onIncoming(u)
        }
    }

    // ──────────────── WebRTC ────────────────

    private fun onAccepted() {
        // Only the caller reaches the offer. If no peer connection exists, the phase still moves
        // to Connecting but no offer is created.
        val u = _ui.value ?: return
        if (u.incoming) return // sólo el caller crea la oferta
        _ui.update { it?.copy(phase = CallPhase.Connecting) }
        val p = pc ?: return
        // The success callback runs on a WebRTC thread. It sets the local description and then
        // sends the offer, and candidates found after that reach the peer through
        // observer.onIceCandidate.
        p.createOffer(object : SimpleSdp() {
            override fun onCreateSuccess(sdp: SessionDescription) {
                p.setLocalDescription(SimpleSdp(), sdp)
                signal(buildJsonObject { put("type", "offer"); put("sdp", sdp.description) })
            }
        }, constraints())
    }

    private fun onSignal(f: JsonObject) {
        // The payload must be an object with a "type" of answer, offer or ice; anything else is
        // ignored.
        val d = f["data"] as? JsonObject ?: return
        when (d["type"]?.str) {
            "answer" -> {
                val sdp = d["sdp"]?.str ?: return
                pc?.setRemoteDescription(object : SimpleSdp() {
                    // onSetSuccess runs on a WebRTC thread, so setting the flag and flushing the
                    // queue are moved back to the dispatcher.
                    override fun onSetSuccess() { scope.launch(dispatcher) { remoteSet = true; flushIce() } }
                }, SessionDescription(SessionDescription.Type.ANSWER, sdp))
            }
            "offer" -> { // sin pc aún: se guarda hasta aceptar
                val sdp = d["sdp"]?.str ?: return
                // No peer connection means the callee has not accepted yet.
                if (pc == null) earlyOffer = sdp else handleOffer(sdp)
            }
            "ice" -> {
                // A missing sdpMLineIndex becomes 0, and a missing candidate string drops the
                // whole signal.
                val c = IceCandidate(d["sdpMid"]?.str, d["sdpMLineIndex"]?.int ?: 0, d["candidate"]?.str ?: return)
                if (remoteSet) pc?.addIceCandidate(c) else pendingIce.add(c)
            }
        }
    }

    /**
     * Sets the remote offer, then creates an answer, sets it as the local description and signals
     * it. Each step starts inside the previous step's success callback.
     */
    private fun handleOffer(sdp: String) {
        val p = pc ?: return
        p.setRemoteDescription(object : SimpleSdp() {
            override fun onSetSuccess() {
                // The queue and the flag are only touched on the dispatcher, where the candidates arrive.
                scope.launch(dispatcher) { remoteSet = true; flushIce() }
                p.createAnswer(object : SimpleSdp() {
                    override fun onCreateSuccess(answer: SessionDescription) {
                        p.setLocalDescription(SimpleSdp(), answer)
                        signal(buildJsonObject { put("type", "answer"); put("sdp", answer.description) })
                    }
                }, constraints())
            }
        }, SessionDescription(SessionDescription.Type.OFFER, sdp))
    }

    /**
     * If the connection is gone after cleanup, the queued candidates are just dropped with the
     * queue.
     */
    private fun flushIce() {
        pendingIce.forEach { pc?.addIceCandidate(it) }
        pendingIce.clear()
    }

    /**
     * Wraps the payload in a call.signal envelope with the current id, and sends nothing when no
     * call is active. WebRTC callback threads call it as well as the dispatcher.
     */
    private fun signal(data: JsonObject) {
        val id = _ui.value?.id ?: return
        send(buildJsonObject { put("t", "call.signal"); put("call", id); put("data", data) })
    }

    /**
     * Audio is always requested from the peer; video only on video calls. For example, an audio
     * call offers OfferToReceiveVideo "false".
     */
    private fun constraints(): MediaConstraints = MediaConstraints().apply {
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", if (_ui.value?.video == true) "true" else "false"))
    }

    private fun parseIce(e: JsonElement?): List<PeerConnection.IceServer> {
        // A missing or non-array value falls back to a single default STUN server. An empty array
        // gives an empty list, not the fallback.
        val arr = e as? JsonArray ?: return listOf(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer())
        // Non-object entries are skipped, and an entry without a "urls" array gets an empty URL
        // list. Username and credential are set only when present.
        return arr.mapNotNull { it as? JsonObject }.map { o ->
            val urls = (o["urls"] as? JsonArray)?.map { it.jsonPrimitive.content } ?: emptyList()
            val b = PeerConnection.IceServer.builder(urls)
            o["username"]?.str?.let { b.setUsername(it) }
            o["credential"]?.str?.let { b.setPassword(it) }
            b.createIceServer()
        }
    }

    private fun prepare(video: Boolean) {
        // The library is initialized once per process through the companion flag, while the device
        // module, factory and connection are rebuilt for each call.
        if (!inited) {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(app).createInitializationOptions())
            inited = true
        }
        adm = JavaAudioDeviceModule.builder(app)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .createAudioDeviceModule()
        factory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(adm)
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()

        val cfg = PeerConnection.RTCConfiguration(ice).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }
        // Resets the remote-description state for the new connection before it can receive
        // anything.
        remoteSet = false
        pendingIce.clear()
        val p = factory!!.createPeerConnection(cfg, observer) ?: throw IllegalStateException("peer connection")
        pc = p

        // audio local
        audioSource = factory!!.createAudioSource(MediaConstraints())
        // The audio and video tracks share the stream id "s0", so the peer sees them as one
        // stream.
        audioTrack = factory!!.createAudioTrack("a0", audioSource).also { p.addTrack(it, listOf("s0")) }

        // vídeo local + captura
        if (video) {
            videoSource = factory!!.createVideoSource(false)
            val enumerator = Camera2Enumerator(app)
            // The front camera is preferred, otherwise the first one is used. Having no camera
            // throws, and start or accept catch that and end the call.
            val front = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
                ?: enumerator.deviceNames.firstOrNull() ?: throw IllegalStateException("sin cámara")
            capturer = enumerator.createCapturer(front, null) ?: throw IllegalStateException("cámara")
            helper = SurfaceTextureHelper.create("obroria-cap", egl.eglBaseContext)
            capturer!!.initialize(helper, app, videoSource!!.capturerObserver)
            // Capture is requested at 960×540 and 24 frames per second.
            capturer!!.startCapture(960, 540, 24)
            // Published on localVideo so the screen can show a preview.
            videoTrack = factory!!.createVideoTrack("v0", videoSource).also { p.addTrack(it, listOf("s0")); _local.value = it }
        }
    }

    private fun setAudioRoute(speaker: Boolean) {
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The previous mode is saved only when leaving a non-communication mode. Otherwise
        // repeated calls from toggleSpeaker would overwrite it with the communication mode.
        if (am.mode != AudioManager.MODE_IN_COMMUNICATION) {
            prevAudioMode = am.mode
            am.mode = AudioManager.MODE_IN_COMMUNICATION
        }
        am.isSpeakerphoneOn = speaker
    }

    private fun startRinging() {
        try {
            ringtone = RingtoneManager.getRingtone(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
            // The ringtone loops only on API 28 and above; on older devices it plays once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ringtone?.isLooping = true
            ringtone?.play()
            vibrator = app.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            // The pattern is no delay, 700 ms on, 700 ms off, with repeat index 0, so it repeats
            // until cancelled. Any failure is swallowed so ringing never stops the incoming call
            // from showing.
            vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 700, 700), 0))
        } catch (_: Exception) {}
    }

    private fun stopRinging() {
        try { ringtone?.stop() } catch (_: Exception) {}
        try { vibrator?.cancel() } catch (_: Exception) {}
        ringtone = null
    }

    /** Ends the current call on the server. An empty id means the server never assigned one, so there is nothing to end remotely. */
    private fun endOnServer() {
        _ui.value?.id?.takeIf { it.isNotEmpty() }?.let {
            send(buildJsonObject { put("t", "call.end"); put("call", it) })
        }
    }

    /**
     * Capture is stopped before it is disposed, and the connection is closed before its tracks,
     * sources, factory and audio module are released. Each step is guarded, so one failing release
     * does not skip the rest, and null fields are passed over.
     */
    private fun cleanup() {
        stopRinging()
        disconnectJob?.cancel()
        try { capturer?.stopCapture() } catch (_: Exception) {}
        try { capturer?.dispose() } catch (_: Exception) {}
        capturer = null
        try { helper?.dispose() } catch (_: Exception) {}
        helper = null
        _local.value = null
        _remote.value = null
        try { pc?.close() } catch (_: Exception) {}
        try { pc?.dispose() } catch (_: Exception) {}
        pc = null
        try { videoTrack?.dispose() } catch (_: Exception) {}
        try { videoSource?.dispose() } catch (_: Exception) {}
        try { audioTrack?.dispose() } catch (_: Exception) {}
        try { audioSource?.dispose() } catch (_: Exception) {}
        videoTrack = null; videoSource = null; audioTrack = null; audioSource = null
        try { factory?.dispose() } catch (_: Exception) {}
        factory = null
        try { adm?.release() } catch (_: Exception) {}
        adm = null
        remoteSet = false
        pendingIce.clear()
        earlyOffer = null
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The loudspeaker is turned off and the mode saved by setAudioRoute is restored.
        am.isSpeakerphoneOn = false
        am.mode = prevAudioMode
        // The ui is cleared only after everything is released. Only then can start or an incoming
        // frame begin a new call.
        _ui.value = null
        onFinished()
    }

    /**
     * These callbacks run on WebRTC threads, not on the dispatcher.
     */
    private val observer = object : PeerConnection.Observer {
        override fun onIceCandidate(c: IceCandidate) {
            signal(buildJsonObject {
                // Each local candidate is sent as an ice signal, with a missing sdpMid sent as an
                // empty string.
                put("type", "ice"); put("sdpMid", c.sdpMid ?: ""); put("sdpMLineIndex", c.sdpMLineIndex); put("candidate", c.sdp)
            })
        }
        override fun onIceConnectionChange(s: PeerConnection.IceConnectionState?) {
            when (s) {
                PeerConnection.IceConnectionState.CONNECTED, PeerConnection.IceConnectionState.COMPLETED -> {
                    disconnectJob?.cancel()
                    // Sólo pasamos a "conectado" estando en una llamada viva. Un ICE
                    // relicto después de `cleanup()` (pc cerrado) no debe
                    // resucitar un ui nulo.
                    val cur = _ui.value ?: return
                    if (cur.phase != CallPhase.Active)
                        // startedAt is set only on the first move to Active, so a reconnect after
                        // DISCONNECTED keeps the original start time.
                        _ui.update { it?.copy(phase = CallPhase.Active, startedAt = System.currentTimeMillis()) }
                }
                // Desconexión transitoria (cambio wifi↔datos o un microcorte):
                // esperamos un rato a que el ICE vuelva sólo.
                PeerConnection.IceConnectionState.DISCONNECTED -> {
                    disconnectJob?.cancel()
                    // This is a 15-second grace period. For example, DISCONNECTED followed by
                    // CONNECTED five seconds later cancels the job and the call goes on; with no
                    // reconnect in 15 s the call ends as "lost".
                    disconnectJob = scope.launch(dispatcher) {
                        delay(15_000)
                        _error.value = "lost"
                        endOnServer()
                        cleanup()
                    }
                }
                // FAILED ends the call at once, with no grace period.
                PeerConnection.IceConnectionState.FAILED -> scope.launch(dispatcher) {
                    _error.value = "lost"
                    endOnServer()
                    cleanup()
                }
                else -> {}
            }
        }
        // Only a remote video track is published; remote audio tracks are not stored here.
        override fun onTrack(t: RtpTransceiver?) {
            (t?.receiver?.track() as? VideoTrack)?.let { _remote.value = it }
        }
        override fun onSignalingChange(s: PeerConnection.SignalingState?) {}
        override fun onIceConnectionReceivingChange(b: Boolean) {}
        override fun onIceGatheringChange(s: PeerConnection.IceGatheringState?) {}
        override fun onIceCandidatesRemoved(c: Array<out IceCandidate>?) {}
        override fun onAddStream(s: MediaStream?) {}
        override fun onRemoveStream(s: MediaStream?) {}
        override fun onDataChannel(d: DataChannel?) {}
        override fun onRenegotiationNeeded() {}
    }

    /**
     * Both helpers return null for a JSON null. jsonPrimitive throws if the element is an object
     * or an array.
     */
    private val JsonElement.str: String? get() = jsonPrimitive.contentOrNull
    private val JsonElement.int: Int? get() = jsonPrimitive.intOrNull

    companion object {
        private const val TAG = "ObroriaCall"
        private var inited = false // initialize() una sola vez por proceso (no por llamada)
    }
}
