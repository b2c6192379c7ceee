/*
 * Tests FileCrypto's chunked stream encryption through in-memory streams: round trips, the
 * predicted output size, and the rejection of truncated, altered, reordered or wrongly keyed
 * files. The offsets used assume an 8-byte header followed by blocks of CHUNK plus 16 bytes each.
 * recrypt is checked as a move to a new key that refuses a corrupt source.
 */
package app.obroria.crypto

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class FileCryptoTest {
    /**
     * A single random key shared by every helper unless a test passes another one.
     */
    private val key = FileCrypto.newKey()
    private val chunk = FileCrypto.CHUNK

    private fun encrypt(plain: ByteArray, k: ByteArray = key) =
        ByteArrayOutputStream().also { FileCrypto.encrypt(k, ByteArrayInputStream(plain), it) }.toByteArray()

    private fun decrypt(ct: ByteArray, k: ByteArray = key) =
        ByteArrayOutputStream().also { FileCrypto.decrypt(k, ByteArrayInputStream(ct), it) }.toByteArray()

    private fun rejected(ct: ByteArray, k: ByteArray = key) {
        assertThrows(FileCrypto.FormatException::class.java) { decrypt(ct, k) }
    }

    /**
     * The lengths sit on and around chunk boundaries, including an empty file, and the ciphertext
     * length must equal encryptedSize for each of them.
     */
    @Test fun `files of any length round trip at the announced size`() {
        for (n in listOf(0, 1, chunk - 1, chunk, chunk + 1, 3 * chunk + 17)) {
            val plain = Random.nextBytes(n)
            val ct = encrypt(plain)
            assertEquals("size $n", FileCrypto.encryptedSize(n.toLong()), ct.size.toLong())
            assertArrayEquals("size $n", plain, decrypt(ct))
        }
    }

    /**
     * The cuts drop whole trailing blocks, one byte, most of the first block, everything after the
     * header and part of the header. Each must be rejected, as must an empty file's ciphertext cut
     * to 23 bytes.
     */
    @Test fun `truncated files are rejected`() {
        val ct = encrypt(Random.nextBytes(2 * chunk + 10))
        val block = chunk + 16
        for (cut in listOf(8 + 2 * block, 8 + block, ct.size - 1, 8 + 15, 8, 3)) rejected(ct.copyOf(cut))
        rejected(encrypt(ByteArray(0)).copyOf(23))
    }

    /**
     * The flipped bytes sit at offsets 0 and 4 in the header, 8 at the first block's start, one
     * byte into the second block, and the last byte. Swapping the two equal-length leading blocks
     * must also fail, so block order is authenticated.
     */
    @Test fun `altered, reordered or wrongly keyed files are rejected`() {
        val ct = encrypt(Random.nextBytes(2 * chunk + 10))
        for (i in listOf(0, 4, 8, 8 + chunk + 3, ct.size - 1)) rejected(ct.copyOf().also { it[i] = (it[i].toInt() xor 1).toByte() })
        val block = chunk + 16
        val swapped = ct.copyOf().also {
            System.arraycopy(ct, 8 + block, it, 8, block); System.arraycopy(ct, 8, it, 8 + block, block)
        }
        rejected(swapped)
        rejected(ct, FileCrypto.newKey())
    }

    /**
     * recrypt returns the plaintext length, here chunk + 5. Its output opens only with the new
     * key. Flipping byte 20, inside the first block, makes recrypt throw an IOException.
     */
    @Test fun `recrypt moves a file to a new key and refuses a corrupt source`() {
        val plain = Random.nextBytes(chunk + 5)
        val newKey = FileCrypto.newKey()
        val out = ByteArrayOutputStream()
        assertEquals(plain.size.toLong(), FileCrypto.recrypt(key, newKey, ByteArrayInputStream(encrypt(plain)), out))
        assertArrayEquals(plain, decrypt(out.toByteArray(), newKey))
        rejected(out.toByteArray())

        val bad = encrypt(plain).also { it[20] = (it[20].toInt() xor 1).toByte() }
        assertThrows(IOException::class.java) { FileCrypto.recrypt(key, newKey, ByteArrayInputStream(bad), ByteArrayOutputStream()) }
    }
}
