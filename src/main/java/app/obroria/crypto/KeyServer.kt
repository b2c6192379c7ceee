package app.obroria.crypto

/**
 * Every call suspends, so callers must run inside a coroutine. bundle returns null when the user
 * has published no keys.
 */
interface KeyServer {
    suspend fun upload(u: UploadDto)
    suspend fun bundle(userId: String, peek: Boolean = false): BundleDto?
    suspend fun count(): KeyCountDto
    suspend fun relay(conv: String, to: String, cid: String, wire: String)
}
