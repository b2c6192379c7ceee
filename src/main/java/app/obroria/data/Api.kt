/*
 * Wraps a JSON-over-HTTP server API on top of OkHttp. Each public method encodes its request with
 * appJson, sends it through post or call, and decodes the response text with the matching
 * serializer; methods that return nothing ignore the body. call runs the blocking request on
 * Dispatchers.IO, builds the URL by plain concatenation of base and path, and turns non-2xx
 * replies and I/O failures into ApiException. The only state is the immutable base URL and client.
 */
package app.obroria.data

import android.util.Log

import app.obroria.crypto.BundleDto
import app.obroria.crypto.KeyCountDto
import app.obroria.crypto.UploadDto

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Cliente HTTP fino sobre OkHttp. Errores normalizados a [ApiException]. */
class Api(private val base: String, private val client: OkHttpClient) {

    /**
     * Passes a null token, so no Authorization header is sent; refresh does the same.
     */
    suspend fun login(username: String, password: String, device: DeviceInfo): TokenResp =
        appJson.decodeFromString(
            TokenResp.serializer(),
            post("/v1/auth/login", appJson.encodeToString(LoginReq.serializer(), LoginReq(username, password, device)), null),
        )

    suspend fun refresh(refreshToken: String): TokenResp =
        appJson.decodeFromString(
            TokenResp.serializer(),
            post("/v1/auth/refresh", appJson.encodeToString(RefreshReq.serializer(), RefreshReq(refreshToken)), null),
        )

    /**
     * Only the status counts: a rejected password surfaces as the ApiException thrown by call, and
     * success returns nothing.
     */
    suspend fun checkPassword(accessToken: String, password: String) {
        post("/v1/auth/check-password", appJson.encodeToString(PasswordReq.serializer(), PasswordReq(password)), accessToken)
    }

    suspend fun changePassword(accessToken: String, current: String, newPassword: String) {
        post(
            "/v1/auth/change-password",
            appJson.encodeToString(ChangePasswordReq.serializer(), ChangePasswordReq(current, newPassword)),
            accessToken,
        )
    }

    suspend fun me(accessToken: String): UserView =
        appJson.decodeFromString(UserView.serializer(), call("GET", "/v1/me", null, accessToken))

    suspend fun logout(accessToken: String) {
        // An empty JSON object is sent because a POST here always carries a body.
        post("/v1/auth/logout", "{}", accessToken)
    }

    suspend fun registerPushToken(accessToken: String, token: String) {
        post("/v1/devices/push-token", appJson.encodeToString(PushTokenReq.serializer(), PushTokenReq("fcm", token)), accessToken)
    }

    suspend fun wipeAck(accessToken: String) {
        post("/v1/devices/wipe-ack", "{}", accessToken)
    }

    // ---------- claves ----------

    suspend fun putKeys(accessToken: String, upload: UploadDto) {
        // Goes straight to call because post only issues POST; the response body is discarded.
        call("PUT", "/v1/keys", appJson.encodeToString(UploadDto.serializer(), upload), accessToken)
    }

    suspend fun keyCount(accessToken: String): KeyCountDto =
        appJson.decodeFromString(KeyCountDto.serializer(), call("GET", "/v1/keys/count", null, accessToken))

    /**
     * With userId "u1" and peek true the path becomes /v1/keys/u1?peek=1; with peek false it is
     * /v1/keys/u1.
     */
    suspend fun fetchBundle(accessToken: String, userId: String, peek: Boolean = false): BundleDto =
        appJson.decodeFromString(
            BundleDto.serializer(),
            call("GET", "/v1/keys/$userId" + if (peek) "?peek=1" else "", null, accessToken),
        )

    private suspend fun post(path: String, body: String, token: String?): String =
        call("POST", path, body, token)

    private suspend fun call(method: String, path: String, body: String?, token: String?): String =
        withContext(Dispatchers.IO) {
            val rb = Request.Builder()
                .url(base + path)
                .method(method, body?.toRequestBody("application/json".toMediaType()))
            // Skipped when token is null, which is how the unauthenticated endpoints are sent.
            if (token != null) rb.header("Authorization", "Bearer $token")
            val req = rb.build()
            try {
                // use closes the response whether the block returns the text or throws.
                client.newCall(req).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    // The body is read before the status check so the error text can be parsed.
                    if (!resp.isSuccessful) {
                        val (error, message) = parseError(text)
                        // Retry-After is read as whole seconds; a missing or non-numeric value
                        // falls back to 0.
                        throw ApiException(
                            resp.code,
                            error,
                            message,
                            resp.header("Retry-After")?.toIntOrNull() ?: 0,
                        )
                    }
                    text
                }
            } catch (e: IOException) {
                // Diagnostico en logcat (filtra por "ObroriaNet").
                Log.w("ObroriaNet", "$method $path fallo: ${e.javaClass.simpleName}: ${e.message}")
                // Status 0 with code "network" marks transport failures. The ApiException from the
                // block above is not an IOException, so this catch does not wrap it.
                throw ApiException(0, "network", e.message ?: "network")
            }
        }

    /**
     * Expects an object like {"error":"x","message":"y"}; missing fields default to "error" and
     * "", and a body that is not a JSON object (e.g. an HTML error page) yields ("error", "").
     */
    private fun parseError(text: String): Pair<String, String> = try {
        val o = appJson.parseToJsonElement(text).jsonObject
        (o["error"]?.jsonPrimitive?.content ?: "error") to
            (o["message"]?.jsonPrimitive?.content ?: "")
    } catch (e: Exception) {
        "error" to ""
    }
}
