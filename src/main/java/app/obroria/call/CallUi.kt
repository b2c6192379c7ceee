package app.obroria.call

/** Estado de UI de uma chamada. */
data class CallUi(
    val id: String,
    val conv: String,
    val peerName: String,
    val video: Boolean,
    val incoming: Boolean,
    val phase: CallPhase,
    val muted: Boolean = false,
    val speaker: Boolean = false,
    val camOn: Boolean = true,
    val startedAt: Long = 0,
)
