/*
 * Derives a 256-bit key from a password and a fresh 16-byte salt, and stores both as lowercase hex
 * in a Record. To check a candidate password later, it derives the key again with the stored salt
 * and compares the result with the stored hash. create and matches share the private derive step.
 * The iteration count and key length therefore have to stay fixed for existing records to keep
 * matching.
 */
package app.obroria.data

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** Password verifier using PBKDF2WithHmacSHA256. */
object PasswordVerifier {
    data class Record(val salt: String, val hash: String) // hex-encoded

    /**
     * Records do not store this count, so changing it makes every existing Record fail matches.
     */
    private const val ITERATIONS = 150_000

    fun create(password: String, random: SecureRandom = SecureRandom()): Record {
        val salt = ByteArray(16).also(random::nextBytes)
        return Record(hex(salt), hex(derive(password, salt)))
    }

    fun matches(password: String, record: Record): Boolean {
        val expected = unhex(record.hash)
        val actual = derive(password, unhex(record.salt))
        return MessageDigest.isEqual(actual, expected) // constant-time compare
    }

    private fun derive(password: String, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    }

    /**
     * Each byte becomes exactly two lowercase digits, negatives included (-1 gives "ff"), so unhex
     * can split the text into fixed pairs.
     */
    fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    /**
     * The result has length / 2 bytes, so an odd trailing digit is dropped ("abc" gives one byte,
     * 0xab), and a non-hex pair throws NumberFormatException.
     */
    fun unhex(s: String): ByteArray =
        ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
