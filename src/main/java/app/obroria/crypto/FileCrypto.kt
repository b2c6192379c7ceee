package app.obroria.crypto

import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Cifrado de fichero por bloques con AES-256-GCM.
 *
 * Formato: cabecera ("SGF1" + tamaño de bloque en claro) seguida de bloques
 * `ct+tag`. El nonce, que no se guarda, son 12 bytes: contador de bloque (8)
 * + 3 ceros + 1 byte que vale 1 solo en el último bloque. Así se detecta
 * truncado y reordenación sin tener el fichero entero en memoria; un bloque
 * alterado falla al autenticar.
 */
object FileCrypto {
    const val CHUNK = 64 * 1024
    private const val HEADER = 8
    private val MAGIC = "SGF1".toByteArray(Charsets.US_ASCII)
    private const val TAG = 16
    private val rng = SecureRandom()

    class FormatException(msg: String) : GeneralSecurityException(msg)

    /** Clave aleatoria de 32 bytes para cifrar un fichero. */
    fun newKey(): ByteArray = ByteArray(32).also { rng.nextBytes(it) }

    /** Tamaño en disco de un fichero de `plain` bytes tras cifrarlo. */
    fun encryptedSize(plain: Long): Long {
        // Even empty input writes one tag-only block. For example, 0 bytes gives 8+0+16=24, 65536
        // gives 65560, and 65537 gives 8+65537+2*16=65577.
        val blocks = maxOf(1L, (plain + CHUNK - 1) / CHUNK)
        return HEADER + plain + blocks * TAG
    }

    private fun nonce(index: Long, last: Boolean): ByteArray =
        ByteBuffer.allocate(12).putLong(index).put(0).put(0).put(0).put(if (last) 1.toByte() else 0).array()

    private fun cipher(mode: Int, key: ByteArray, index: Long, last: Boolean): Cipher {
        require(key.size == 32) { "clave de 32 bytes" }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // The nonce binds the block index and the last flag, so reordered or truncated blocks fail
        // authentication.
        c.init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG * 8, nonce(index, last)))
        return c
    }

    /**
     * Relee el contenido cifrado de [input] con la clave vieja y lo vuelve a
     * escribir cifrado con la nueva clave en [output]. El texto claro no llega
     * a tocar disco: fluye por un canal en memoria entre el descifrado y el
     * cifrado.
     */
    fun recrypt(oldKey: ByteArray, newKey: ByteArray, input: InputStream, output: OutputStream): Long {
        val pipeOut = PipedOutputStream()
        val pipeIn = PipedInputStream(pipeOut, CHUNK)
        var failure: Throwable? = null
        val reader = Thread {
            try {
                decrypt(oldKey, input, pipeOut)
            } catch (t: Throwable) {
                failure = t
            }
            // Closing after either outcome lets encrypt see end of stream.
            runCatching { pipeOut.close() }
        }.apply { start() }
        val n = try {
            encrypt(newKey, pipeIn, output)
        } catch (t: Throwable) {
            // Closing the reading end makes the reader thread's blocked writes fail, so join can
            // return.
            runCatching { pipeIn.close() }
            reader.join()
            throw t
        }
        runCatching { pipeIn.close() }
        reader.join()
        // Encrypt sees only end of stream, so a decrypt failure surfaces here, after join has made
        // the reader's failure visible.
        failure?.let { t -> throw IOException("el fichero de origen no es válido", t) }
        return n
    }

    /** Cifra `input` en `output`. Devuelve el número de bytes de claro leídos. */
    fun encrypt(key: ByteArray, input: InputStream, output: OutputStream): Long {
        output.write(MAGIC)
        output.write(ByteBuffer.allocate(4).putInt(CHUNK).array())

        var buf = ByteArray(CHUNK)
        var next = ByteArray(CHUNK)
        var len = input.readFully(buf, CHUNK)
        var index = 0L
        var total = 0L
        while (true) {
            // Reads one block ahead, and only after a full block, so the current block knows
            // whether it is last. A shorter block or an empty read ends the file.
            val nextLen = if (len == CHUNK) input.readFully(next, CHUNK) else 0
            val last = nextLen == 0
            output.write(cipher(Cipher.ENCRYPT_MODE, key, index, last).doFinal(buf, 0, len))
            total += len
            if (last) break
            var t = buf; buf = next; next = t
            len = nextLen; index++
        }
        return total
    }

    /** Descifra `input` en `output`. Lanza [FormatException] si está corrupto. */
    fun decrypt(key: ByteArray, input: InputStream, output: OutputStream): Long {
        val head = ByteArray(HEADER)
        if (input.readFully(head, HEADER) < HEADER) throw FormatException("fichero demasiado corto")
        if (!head.copyOfRange(0, 4).contentEquals(MAGIC)) throw FormatException("formato desconocido")
        val chunk = ByteBuffer.wrap(head, 4, 4).int
        // Buffers are sized from CHUNK, so no other block size is accepted.
        if (chunk != CHUNK) throw FormatException("tamaño de bloque no admitido")

        val blockLen = chunk + TAG
        var buf = ByteArray(blockLen)
        var next = ByteArray(blockLen)
        var len = input.readFully(buf, blockLen)
        // Every file has at least one block of at least a tag, so fewer than 16 bytes after the
        // header means it was cut.
        if (len < TAG) throw FormatException("fichero truncado")
        var index = 0L
        var total = 0L
        while (true) {
            // A block shorter than blockLen can only be the last one. That is why there is no
            // lookahead after it.
            val nextLen = if (len == blockLen) input.readFully(next, blockLen) else 0
            val last = nextLen == 0
            val plain = try {
                cipher(Cipher.DECRYPT_MODE, key, index, last).doFinal(buf, 0, len)
            } catch (e: GeneralSecurityException) {
                throw FormatException("el fichero está corrupto o fue modificado")
            }
            output.write(plain)
            total += plain.size
            if (last) break
            // A trailing fragment shorter than a tag cannot hold a block.
            if (nextLen < TAG) throw FormatException("fichero truncado")
            var t = buf; buf = next; next = t
            len = nextLen; index++
        }
        return total
    }

    private fun InputStream.readFully(buf: ByteArray, len: Int): Int {
        var n = 0
        while (n < len) {
            val r = read(buf, n, len - n)
            if (r < 0) break
            n += r
        }
        return n
    }

    private fun eof(): Nothing = throw EOFException()
}
