// Stand-in for the app's server: HS256 access tokens (payload sub, sid, iat, exp) and opaque refresh tokens.
package app.obroria.stub

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * Issues HS256-signed access tokens carrying sub, sid, iat and exp, and random 32-byte opaque
 * tokens. verify recomputes the signature with this instance's secret and returns the claims only
 * for three-part tokens not yet past exp.
 */
class Tokens(val accessTtlSeconds: Long) {
    data class Claims(val sub: String, val sid: String, val exp: Long)

    private val random = SecureRandom()
    private val secret = ByteArray(32).also(random::nextBytes) // per process: a restart logs everyone out
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    fun access(userId: String, sessionId: String): String {
        val now = System.currentTimeMillis() / 1000
        val header = b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = b64.encodeToString(buildJsonObject {
            put("sub", userId); put("sid", sessionId); put("iat", now); put("exp", now + accessTtlSeconds)
        }.toString().toByteArray())
        return "$header.$payload.${sign("$header.$payload")}"
    }

    /** The claims of a well-signed, unexpired token; null otherwise. */
    fun verify(token: String): Claims? = try {
        val parts = token.split('.')
        if (parts.size != 3) null
        else if (!MessageDigest.isEqual(sign("${parts[0]}.${parts[1]}").toByteArray(), parts[2].toByteArray())) null
        else {
            val o = StubJson.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject
            val c = Claims(o["sub"]!!.jsonPrimitive.content, o["sid"]!!.jsonPrimitive.content, o["exp"]!!.jsonPrimitive.long)
            if (System.currentTimeMillis() < c.exp * 1000) c else null
        }
    } catch (e: Exception) { null }

    fun opaque(): String = b64.encodeToString(ByteArray(32).also(random::nextBytes))

    private fun sign(data: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret, "HmacSHA256"))
        return b64.encodeToString(mac.doFinal(data.toByteArray()))
    }
}
