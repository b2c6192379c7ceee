/*
 * Keeps blobs in one synchronized map whose keys join namespace and id with a NUL character.
 * Arrays are cloned on every read, write and copy, so callers never share a buffer with the store.
 */
package app.obroria.crypto

class InMemoryBlobStore : BlobStore {
    private val blobs = HashMap<String, ByteArray>() // key = "ns\u0000id"
    private fun key(ns: String, id: String) = "$ns\u0000$id"

    @Synchronized
    override fun get(ns: String, id: String): ByteArray? = blobs[key(ns, id)]?.clone()

    @Synchronized
    override fun put(ns: String, id: String, data: ByteArray) {
        blobs[key(ns, id)] = data.clone()
    }

    @Synchronized
    override fun delete(ns: String, id: String) {
        blobs.remove(key(ns, id))
    }

    @Synchronized
    override fun deletePrefix(ns: String, prefix: String) {
        // Each key starts with its namespace and then NUL, so prefix matching stays within the
        // given namespace.
        blobs.keys.removeAll { it.startsWith("$ns\u0000$prefix") }
    }

    @Synchronized
    override fun ids(ns: String, prefix: String): List<String> =
        blobs.keys.filter { it.startsWith("$ns\u0000$prefix") }.map { it.substringAfter('\u0000') }

    @Synchronized
    override fun clear() {
        blobs.clear()
    }

    /** Duplicates the store, copying every blob (snapshot). */
    @Synchronized
    fun copy(): InMemoryBlobStore = InMemoryBlobStore().also { c ->
        blobs.forEach { (k, v) -> c.blobs[k] = v.clone() }
    }
}
