/*
 * A JCA provider under the keystore's name whose key generator and key store share one in-memory
 * map of AES keys by alias.
 */
package app.obroria.stub

// Stand-in for the device keystore: Robolectric has no "AndroidKeyStore" JCA provider, so
// whatever plays the device (tests, the start harness) installs this one before the app runs.
// Keys are plain in-memory AES keys; AES-GCM itself is done by the JDK.

import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object FakeAndroidKeyStore {
    const val NAME = "AndroidKeyStore"
    private val keys = ConcurrentHashMap<String, SecretKey>()

    @JvmStatic
    fun install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(KeystoreProvider())
    }

    class KeystoreProvider : Provider(NAME, "1.0", "stand-in for the device keystore") {
        init {
            put("KeyStore.$NAME", Store::class.java.name)
            put("KeyGenerator.AES", AesGenerator::class.java.name)
        }
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) { if (random != null) this.random = random }
        override fun engineInit(keysize: Int, random: SecureRandom?) { bits = keysize; engineInit(random) }
        /**
         * Only the alias and key size are read here; unlike the device keystore, the spec's
         * purposes, block modes and user authentication are not enforced.
         */
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // KeyGenParameterSpec, read by reflection: the sandbox's Android classes are not ours
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            val size = params.javaClass.getMethod("getKeySize").invoke(params) as Int
            if (size > 0) bits = size
            engineInit(random)
        }
        override fun engineGenerateKey(): SecretKey {
            // Unlike the device keystore, whose keys cannot be exported, this key's bytes come
            // back from getEncoded.
            val key = SecretKeySpec(ByteArray(bits / 8).also { random.nextBytes(it) }, "AES")
            keys[alias ?: error("KeyGenParameterSpec with an alias required")] = key
            return key
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String?): Certificate? = null
        override fun engineGetCreationDate(alias: String?): Date? = if (keys.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String?) = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) {}
    }
}
