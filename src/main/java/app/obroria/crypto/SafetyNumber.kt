package app.obroria.crypto

/** Número de segurança (verificação fora de banda). */
data class SafetyNumber(val digits: String, val scannable: ByteArray) {
    /** Dígitos em grupos de 5. */
    val grouped: String get() = digits.chunked(5).joinToString(" ")
}
