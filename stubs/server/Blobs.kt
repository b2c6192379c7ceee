// Stand-in for the app's server: encrypted media blobs, opaque bytes in a temp directory (state under store.lock).
package app.obroria.stub

import io.javalin.Javalin
import io.javalin.http.Context
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable data class BlobReq(val conv: String = "", val size: Long = -1, val ttl: Long = 0)

/**
 * `POST /v1/blobs {conv,size,ttl}`, `GET /v1/blobs/{id}`, `PUT /v1/blobs/{id}?offset=N` (raw bytes, owner only),
 * `GET /v1/blobs/{id}/data` (`Range: bytes=N-` → 206), `POST /v1/blobs/{id}/share {conv}`, `DELETE /v1/blobs/{id}`.
 * Readers: the owner and the members of its conversation or of one it was shared to. Gone after created + ttl.
 */
class Blobs(private val store: Store, private val auth: (Context) -> User) {
    private class Blob(val id: String, val owner: String, val conv: String, val size: Long, val expiresAt: Long, val file: File) {
        var offset = 0L
        var writing = false
        val shared = HashSet<String>()
    }

    private val dir = Files.createTempDirectory("obroria-blobs").toFile()
    private val blobs = HashMap<String, Blob>()

    fun register(a: Javalin) {
        a.post("/v1/blobs") { ctx -> create(ctx) }
        a.get("/v1/blobs/{id}") { ctx -> info(ctx, readable(ctx, auth(ctx))) }
        a.put("/v1/blobs/{id}") { ctx -> upload(ctx) }
        a.get("/v1/blobs/{id}/data") { ctx -> download(ctx) }
        a.post("/v1/blobs/{id}/share") { ctx ->
            val user = auth(ctx); val conv = body(ctx).conv
            info(ctx, synchronized(store.lock) {
                val b = readable(ctx, user)
                if (!member(user, conv)) throw ApiError(403, "forbidden", "not a member of that conversation")
                b.also { it.shared.add(conv) }
            })
        }
        a.delete("/v1/blobs/{id}") { ctx ->
            val user = auth(ctx)
            synchronized(store.lock) { blobs.remove(owned(ctx, user).id)?.file?.delete() }
            ctx.send("{}")
        }
    }

    /** The server is stopping: every stored byte goes. */
    fun close() { synchronized(store.lock) { blobs.clear() }; dir.deleteRecursively() }

    private fun create(ctx: Context) {
        val user = auth(ctx); val req = body(ctx)
        if (req.conv.isEmpty() || req.size !in 0..600L * 1024 * 1024 || req.ttl < 0) throw ApiError(400, "bad_request", "need conv, size 0..600 MB, ttl >= 0")
        val now = System.currentTimeMillis()
        val ttl = if (req.ttl == 0L) 7L * 86400 else minOf(req.ttl, 1L shl 40)
        info(ctx, synchronized(store.lock) {
            if (!member(user, req.conv)) throw ApiError(403, "forbidden", "not a member of this conversation")
            blobs.values.filter { it.expiresAt <= now }.forEach { blobs.remove(it.id); it.file.delete() }
            val id = UUID.randomUUID().toString()
            Blob(id, user.id, req.conv, req.size, now + ttl * 1000, File(dir, id)).also { it.file.createNewFile(); blobs[id] = it }
        })
    }

    private fun upload(ctx: Context) {
        val user = auth(ctx)
        val at = ctx.queryParam("offset")?.toLongOrNull() ?: throw ApiError(400, "bad_request", "offset needed")
        val b = synchronized(store.lock) {
            val b = owned(ctx, user)
            if (at != b.offset || b.writing) return ctx.status(409).send(Hub.fields(
                "error" to "offset_mismatch", "message" to "stored offset is ${b.offset}", "offset" to b.offset).toString())
            if (ctx.req().contentLengthLong > b.size - at) throw ApiError(400, "bad_request", "past the blob's size")
            b.also { it.writing = true }
        }
        // Streamed to the file outside the lock; only this request writes the blob meanwhile.
        val room = b.size - at
        var n = 0L
        try {
            RandomAccessFile(b.file, "rw").use { f ->
                f.seek(at)
                val input = ctx.req().inputStream; val buf = ByteArray(65536)
                while (true) {
                    val r = input.read(buf)
                    if (r < 0) break
                    n += r
                    if (n > room) { f.setLength(at); throw ApiError(400, "bad_request", "past the blob's size") }
                    f.write(buf, 0, r)
                }
            }
        } finally {
            synchronized(store.lock) { b.writing = false; if (n <= room) b.offset = at + n }
        }
        info(ctx, b)
    }

    private fun download(ctx: Context) {
        val user = auth(ctx)
        val (size, raf) = synchronized(store.lock) {
            val b = readable(ctx, user)
            if (b.offset != b.size) throw ApiError(409, "not_ready", "upload not finished")
            b.size to RandomAccessFile(b.file, "r")
        }
        raf.use { f ->
            val from = ctx.header("Range")?.let { Regex("""bytes=(\d+)-""").matchEntire(it.trim()) }?.groupValues?.get(1)?.toLongOrNull()
            if (from != null && from > size) {
                ctx.header("Content-Range", "bytes */$size")
                throw ApiError(416, "range_not_satisfiable", "range starts past $size")
            }
            val start = from ?: 0L
            // Raw servlet response: exact Content-Length, no compression.
            val res = ctx.res()
            res.status = if (from != null) 206 else 200
            res.contentType = "application/octet-stream"
            res.setContentLengthLong(size - start)
            if (from != null && start < size) res.setHeader("Content-Range", "bytes $start-${size - 1}/$size")
            f.seek(start)
            val out = res.outputStream; val buf = ByteArray(65536)
            var left = size - start
            while (left > 0) {
                val r = f.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                if (r < 0) break
                out.write(buf, 0, r); left -= r
            }
            out.flush()
        }
    }

    /** The path's blob unless unknown or expired (an expired one is deleted now). Under the lock. */
    private fun live(ctx: Context): Blob {
        val b = blobs[ctx.pathParam("id")] ?: throw ApiError(404, "not_found", "no such blob")
        if (b.expiresAt > System.currentTimeMillis()) return b
        blobs.remove(b.id); b.file.delete()
        throw ApiError(404, "not_found", "no such blob")
    }

    private fun readable(ctx: Context, user: User) = synchronized(store.lock) {
        live(ctx).also { b ->
            if (b.owner != user.id && !member(user, b.conv) && b.shared.none { member(user, it) }) throw ApiError(403, "forbidden", "not a reader of this blob")
        }
    }

    private fun owned(ctx: Context, user: User) = live(ctx).also {
        if (it.owner != user.id) throw ApiError(403, "forbidden", "not the blob's owner")
    }

    private fun member(user: User, conv: String) = store.conversations[conv]?.members?.contains(user.id) == true

    private fun body(ctx: Context): BlobReq = try {
        StubJson.decodeFromString(BlobReq.serializer(), ctx.body())
    } catch (e: Exception) { throw ApiError(400, "bad_request", "bad request body") }

    private fun info(ctx: Context, b: Blob) = ctx.send(synchronized(store.lock) {
        Hub.fields("id" to b.id, "size" to b.size, "offset" to b.offset, "ready" to (b.offset == b.size)).toString()
    })

    private fun Context.send(text: String) { contentType("application/json").result(text) }
}
