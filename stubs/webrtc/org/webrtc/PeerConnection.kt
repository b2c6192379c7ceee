// Stand-in for the WebRTC engine: the API shape the app calls, no media engine, camera or audio device here.
package org.webrtc

import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import kotlin.random.Random

/**
 * One peer connection, made by [PeerConnectionFactory.createPeerConnection].
 *
 * Descriptions are small plain SDP texts: session lines, then one m-line per media kind with its mid, direction
 * (sendrecv/sendonly/recvonly/inactive), the msid of the local track sending on it, and one codec. Every operation
 * runs on the factory's signaling thread and reports there, as the real engine does.
 *
 * - createOffer: an m-line for each kind that has a local track or that the constraints ask to receive
 *   (OfferToReceiveAudio/Video). createAnswer (after a remote offer): the offer's m-lines, each direction matched.
 * - setLocal/RemoteDescription follow offer/answer: a local offer waits for a remote answer and a remote offer for
 *   a local answer; a description in the wrong state or not parseable fails through onSetFailure.
 * - After the first local description, one host candidate is gathered and given to onIceCandidate.
 * - A remote m-line that sends media yields a remote track, reported through onTrack before onSetSuccess.
 * - Once both descriptions are set and no offer is pending, ICE reports CONNECTED (there is no network to check).
 *   [simulateIceState] drives later ICE changes. After close() nothing more is reported to the observer.
 */
class PeerConnection internal constructor(private val events: Observer, private val signaling: Executor) {
    enum class IceConnectionState { CONNECTED, COMPLETED, DISCONNECTED, FAILED }

    /** Only named by the Observer; this stand-in reports no signaling state changes. */
    enum class SignalingState

    /** Only named by the Observer; this stand-in reports no gathering state changes. */
    enum class IceGatheringState

    enum class SdpSemantics { UNIFIED_PLAN }

    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    class IceServer internal constructor(internal val urls: List<String>, internal val username: String, internal val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""

            fun setUsername(username: String): Builder { this.username = username; return this }
            fun setPassword(password: String): Builder { this.password = password; return this }
            fun createIceServer(): IceServer = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic
            fun builder(uri: String): Builder = Builder(listOf(uri))

            @JvmStatic
            fun builder(urls: List<String>): Builder = Builder(urls.toList())
        }
    }

    class RTCConfiguration(internal val iceServers: List<IceServer>) {
        var sdpSemantics = SdpSemantics.UNIFIED_PLAN
        var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
    }

    interface Observer {
        fun onSignalingChange(newState: SignalingState?)
        fun onIceConnectionChange(newState: IceConnectionState?)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState?)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?)
        fun onAddStream(stream: MediaStream?)
        fun onRemoveStream(stream: MediaStream?)
        fun onDataChannel(dataChannel: DataChannel?)
        fun onRenegotiationNeeded()
        fun onTrack(transceiver: RtpTransceiver?)
    }

    private class Section(val mid: String, val kind: String, val direction: String, val msid: String?)
    private class Sender(val track: MediaStreamTrack, val msid: String)

    private val lock = Any()
    private val senders = ArrayList<Sender>()
    private var local: List<Section>? = null
    private var remote: List<Section>? = null
    private var pendingOffer: String? = null // LOCAL or REMOTE while an offer waits for its answer
    private var gathered = false
    private var connected = false
    private var closed = false
    private val remoteTracks = LinkedHashMap<String, MediaStreamTrack>() // by mid
    private val sessionId = Random.nextLong(1, Long.MAX_VALUE)
    private var version = 0
    private val ufrag = token(4)
    private val pwd = token(22)

    init { open.add(this) }

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = post {
        val text = try {
            synchronized(lock) {
                check(!closed) { "CreateOffer called when PeerConnection is closed." }
                val lines = listOf("audio", "video").mapNotNull { kind ->
                    val sender = senders.firstOrNull { it.track.kind == kind }
                    val recv = constraints.flag("OfferToReceive" + kind.replaceFirstChar { it.uppercase() }) ?: (sender != null)
                    direction(sender != null, recv)?.let { dir -> Triple(kind, dir, sender?.msid) }
                }
                sdp(lines.mapIndexed { i, (kind, dir, msid) -> Section(i.toString(), kind, dir, msid) })
            }
        } catch (e: IllegalStateException) {
            observer.onCreateFailure(e.message); return@post
        }
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, text))
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) = post {
        val text = try {
            synchronized(lock) {
                check(!closed) { "CreateAnswer called when PeerConnection is closed." }
                val offer = remote
                check(pendingOffer == REMOTE && offer != null) { "CreateAnswer can't be called before SetRemoteDescription." }
                sdp(offer.map { o ->
                    val sender = senders.firstOrNull { it.track.kind == o.kind }
                    // The remote side's "recv" is our "send", and the other way round.
                    val send = sender != null && (o.direction == "sendrecv" || o.direction == "recvonly")
                    val recv = o.direction == "sendrecv" || o.direction == "sendonly"
                    Section(o.mid, o.kind, direction(send, recv) ?: "inactive", if (send) sender?.msid else null)
                })
            }
        } catch (e: IllegalStateException) {
            observer.onCreateFailure(e.message); return@post
        }
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, text))
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) = post {
        val candidate = try {
            synchronized(lock) {
                check(!closed) { "SetLocalDescription called when PeerConnection is closed." }
                val sections = checkNotNull(parse(sdp.description)) { "SetLocalDescription failed to parse the SDP." }
                pendingOffer = next(sdp.type, LOCAL, sections)
                local = sections
                if (gathered || sections.isEmpty()) null else {
                    gathered = true
                    IceCandidate(sections[0].mid, 0, "candidate:1 1 udp 2122260223 127.0.0.1 ${49152 + Random.nextInt(16384)} typ host")
                }
            }
        } catch (e: IllegalStateException) {
            observer.onSetFailure(e.message); return@post
        }
        observer.onSetSuccess()
        if (candidate != null && !isClosed()) events.onIceCandidate(candidate)
        connectIfNegotiated()
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) = post {
        val added = try {
            synchronized(lock) {
                check(!closed) { "SetRemoteDescription called when PeerConnection is closed." }
                val sections = checkNotNull(parse(sdp.description)) { "SetRemoteDescription failed to parse the SDP." }
                pendingOffer = next(sdp.type, REMOTE, sections)
                remote = sections
                sections.filter { (it.kind == "audio" || it.kind == "video") && it.mid !in remoteTracks &&
                    (it.direction == "sendrecv" || it.direction == "sendonly") }.map { s ->
                    val id = s.msid?.substringAfter(' ')?.takeIf { it.isNotBlank() } ?: "remote-${s.mid}"
                    (if (s.kind == "video") VideoTrack(id) else AudioTrack(id)).also { remoteTracks[s.mid] = it }
                }
            }
        } catch (e: IllegalStateException) {
            observer.onSetFailure(e.message); return@post
        }
        for (t in added) if (!isClosed()) events.onTrack(RtpTransceiver(RtpReceiver(t)))
        observer.onSetSuccess()
        connectIfNegotiated()
    }

    /** False without a remote description, or for a candidate whose m-line (mid, or index when no mid) is not in it. */
    fun addIceCandidate(candidate: IceCandidate): Boolean = synchronized(lock) {
        val r = remote
        if (closed || r == null) return false
        val mid = candidate.sdpMid?.takeIf { it.isNotEmpty() }
        if (mid != null) r.any { it.mid == mid } else candidate.sdpMLineIndex in r.indices
    }

    /** The track is offered (or answered) on the m-line of its kind, with msid "<first stream id> <track id>". */
    fun addTrack(track: MediaStreamTrack, streamIds: List<String>) {
        synchronized(lock) {
            check(!closed) { "PeerConnection is closed." }
            track.checkAlive()
            check(senders.none { it.track === track }) { "Track already added." }
            senders.add(Sender(track, "${streamIds.firstOrNull() ?: "-"} ${track.trackId}"))
        }
        post { if (!isClosed()) events.onRenegotiationNeeded() }
    }

    fun close() {
        synchronized(lock) { closed = true }
        open.remove(this)
    }

    /** Closes, and disposes of the remote tracks this connection made. */
    fun dispose() {
        close()
        val tracks = synchronized(lock) { remoteTracks.values.toList().also { remoteTracks.clear() } }
        tracks.forEach { it.dispose() }
    }

    private fun isClosed() = synchronized(lock) { closed }

    private fun post(task: () -> Unit) {
        try { signaling.execute(task) } catch (_: RejectedExecutionException) {} // factory disposed
    }

    private fun connectIfNegotiated() {
        val now = synchronized(lock) {
            (!closed && !connected && pendingOffer == null && local != null && remote != null).also { if (it) connected = true }
        }
        if (now) events.onIceConnectionChange(IceConnectionState.CONNECTED)
    }

    /** The offer left pending once a [type] description from [side] is applied; throws for the wrong state. */
    private fun next(type: SessionDescription.Type, side: String, sections: List<Section>): String? {
        val state = when (pendingOffer) { null -> "stable"; LOCAL -> "have-local-offer"; else -> "have-remote-offer" }
        return when (type) {
            SessionDescription.Type.OFFER -> {
                check(pendingOffer == null || pendingOffer == side) { "Called in wrong state: $state" }
                side
            }
            SessionDescription.Type.ANSWER -> {
                check(pendingOffer != null && pendingOffer != side) { "Called in wrong state: $state" }
                val offer = if (side == LOCAL) remote else local
                check(offer?.map { it.mid } == sections.map { it.mid }) { "The answer's m-lines do not match the offer's." }
                null
            }
        }
    }

    private fun sdp(sections: List<Section>): String = buildString {
        fun line(s: String) { append(s).append("\r\n") }
        line("v=0")
        line("o=- $sessionId ${++version} IN IP4 127.0.0.1")
        line("s=-")
        line("t=0 0")
        if (sections.isNotEmpty()) line("a=group:BUNDLE " + sections.joinToString(" ") { it.mid })
        line("a=ice-ufrag:$ufrag")
        line("a=ice-pwd:$pwd")
        for (s in sections) {
            val video = s.kind == "video"
            line("m=${s.kind} 9 UDP/TLS/RTP/SAVPF ${if (video) 96 else 111}")
            line("c=IN IP4 0.0.0.0")
            line("a=mid:${s.mid}")
            line("a=${s.direction}")
            s.msid?.let { line("a=msid:$it") }
            line(if (video) "a=rtpmap:96 VP8/90000" else "a=rtpmap:111 opus/48000/2")
        }
    }

    /** The m-lines of an SDP text, or null when it does not start with "v=0". */
    private fun parse(text: String): List<Section>? {
        val lines = text.split('\n').map { it.trimEnd('\r') }.filter { it.isNotEmpty() }
        if (lines.firstOrNull() != "v=0") return null
        val out = ArrayList<Section>()
        var kind: String? = null
        var mid: String? = null
        var dir = "sendrecv"
        var msid: String? = null
        fun flush() { kind?.let { out.add(Section(mid ?: out.size.toString(), it, dir, msid)) } }
        for (l in lines) when {
            l.startsWith("m=") -> { flush(); kind = l.removePrefix("m=").substringBefore(' '); mid = null; dir = "sendrecv"; msid = null }
            kind == null -> {} // session-level line
            l.startsWith("a=mid:") -> mid = l.removePrefix("a=mid:")
            l.startsWith("a=msid:") -> msid = l.removePrefix("a=msid:")
            l.removePrefix("a=") in DIRECTIONS -> dir = l.removePrefix("a=")
        }
        flush()
        return out
    }

    private fun MediaConstraints.flag(key: String): Boolean? = mandatory.lastOrNull { it.key == key }?.value?.let { it == "true" }

    companion object {
        private const val LOCAL = "local"
        private const val REMOTE = "remote"
        private val DIRECTIONS = setOf("sendrecv", "sendonly", "recvonly", "inactive")
        private val open = CopyOnWriteArraySet<PeerConnection>()

        private fun direction(send: Boolean, recv: Boolean): String? = when {
            send && recv -> "sendrecv"
            send -> "sendonly"
            recv -> "recvonly"
            else -> null
        }

        private fun token(n: Int) = buildString { repeat(n) { append("abcdefghijklmnopqrstuvwxyz0123456789"[Random.nextInt(36)]) } }

        /**
         * Test hook of this stand-in, not in the real API: the ICE state of every open connection becomes [state]
         * (DISCONNECTED for a network drop, FAILED for a path that is gone, CONNECTED for a recovery), reported to
         * each observer on its signaling thread.
         */
        @JvmStatic
        fun simulateIceState(state: IceConnectionState) {
            for (pc in open) pc.post {
                if (!pc.isClosed()) {
                    synchronized(pc.lock) { pc.connected = state == IceConnectionState.CONNECTED || state == IceConnectionState.COMPLETED }
                    pc.events.onIceConnectionChange(state)
                }
            }
        }
    }
}
