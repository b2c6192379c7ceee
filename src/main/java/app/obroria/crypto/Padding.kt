package app.obroria.crypto

/**
 * Relleno del texto en claro antes del cifrado de sesión: 0x80 y ceros hasta
 * el siguiente múltiplo de [BLOCK], para no revelar la longitud exacta.
 */
object Padding {
    private const val BLOCK = 160

    fun pad(b: ByteArray): ByteArray =
        b.copyOf((b.size / BLOCK + 1) * BLOCK).also { it[b.size] = 0x80.toByte() }

    /** Quita el relleno; sin el marcador 0x80 tras los ceros finales lanza [CryptoException]. */
    fun unpad(b: ByteArray): ByteArray {
        val i = b.indexOfLast { it != 0.toByte() }
        if (i < 0 || b[i] != 0x80.toByte()) throw CryptoException("relleno no válido")
        return b.copyOf(i)
    }
}
