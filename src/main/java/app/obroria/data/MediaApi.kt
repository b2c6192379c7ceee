package app.obroria.data

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Private, so only code in this file can build or serialize the request.
 */
@Serializable private data class CreateBlobReq(val conv: String, val size: Long, val ttl: Long)

/**
 * Private, so only code in this file can construct or serialize it.
 */
@Serializable private data class ShareBlobReq(val conv: String)

/** Encrypted blobs on the server: create, resumable upload, ranged download, share, delete. */
class MediaApi(private val base: String, private val client: OkHttpClient) {
    private val json = "application/json".toMediaType()
    private val octets = "application/octet-stream".toMediaType()

    suspend fun create(token: String, conv: String, size: Long, ttl: Long): BlobInfo =
        info(send(token, "/v1/blobs", "POST", appJson.encodeToString(CreateBlobReq.serializer(), CreateBlobReq(conv, size, ttl)).toRequestBody(json)))

    suspend fun status(token: String, blob: String): BlobInfo = info(send(token, "/v1/blobs/$blob", "GET", null))

    suspend fun share(token: String, blob: String, conv: String): BlobInfo =
        info(send(token, "/v1/blobs/$blob/share", "POST", appJson.encodeToString(ShareBlobReq.serializer(), ShareBlobReq(conv)).toRequestBody(json)))

    suspend fun delete(token: String, blob: String) { send(token, "/v1/blobs/$blob", "DELETE", null) }

    /** Sends [file] from [offset] (the server's, from [status]) on, a part at a time; [progress] gets the bytes stored so far. */
    suspend fun upload(token: String, blob: String, file: File, offset: Long, progress: (Long) -> Unit) {
        var at = offset
        RandomAccessFile(file, "r").use { f ->
            val buf = ByteArray(PART)
            while (at < f.length()) {
                f.seek(at)
                val n = f.read(buf)
                at = info(send(token, "/v1/blobs/$blob?offset=$at", "PUT", buf.toRequestBody(octets, 0, n))).offset
                progress(at)
            }
        }
    }

    /** Appends the blob's bytes to [part] from its current length on; [progress] gets the bytes held. */
    suspend fun download(token: String, blob: String, part: File, size: Long, progress: (Long) -> Unit) = withContext(Dispatchers.IO) {
        val from = if (part.exists()) part.length() else 0L
        val req = Request.Builder().url("$base/v1/blobs/$blob/data").header("Authorization", "Bearer $token")
            .apply { if (from > 0) header("Range", "bytes=$from-") }.build()
        execute(req).use { resp ->
            var done = from
            part.parentFile?.mkdirs()
            FileOutputStream(part, true).use { out ->
                val input = resp.body!!.byteStream()
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n); done += n
                    progress(done)
                }
            }
            if (done != size) throw IOException("blob incompleto")
        }
    }

    private fun info(text: String) = appJson.decodeFromString(BlobInfo.serializer(), text)

    private suspend fun send(token: String, path: String, method: String, body: RequestBody?): String = withContext(Dispatchers.IO) {
        execute(Request.Builder().url(base + path).method(method, body).header("Authorization", "Bearer $token").build())
            .use { it.body?.string().orEmpty() }
    }

    /** Non-2xx answers become [ApiException], transport failures ApiException(0, "network"). */
    private fun execute(req: Request): Response {
        val resp = try { client.newCall(req).execute() } catch (e: IOException) {
            throw ApiException(0, "network", e.message ?: "network")
        }
        if (resp.isSuccessful) return resp
        val text = resp.use { it.body?.string().orEmpty() }
        val o = runCatching { appJson.parseToJsonElement(text).jsonObject }.getOrNull()
        throw ApiException(resp.code, o?.get("error")?.jsonPrimitive?.content ?: "error", o?.get("message")?.jsonPrimitive?.content ?: "",
            resp.header("Retry-After")?.toIntOrNull() ?: 0)
    }

    private companion object { const val PART = 256 * 1024 }
}
