package app.obroria.data

/** [ts] da mensagem, [mine], [media]. */
data class StatRow(val ts: Long, val mine: Boolean, val media: String?)
