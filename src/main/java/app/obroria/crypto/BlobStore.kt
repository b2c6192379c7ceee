package app.obroria.crypto

/** Armazenamento chave→bytes local, separado por namespace. */
interface BlobStore {
    fun get(ns: String, id: String): ByteArray?
    fun put(ns: String, id: String, data: ByteArray)
    fun delete(ns: String, id: String)
    /**
     * The empty default prefix lists every id in the namespace.
     */
    fun ids(ns: String, prefix: String = ""): List<String>
    /** Apaga todas as chaves [ns] que começam com [prefix]. */
    fun deletePrefix(ns: String, prefix: String)
    /**
     * Takes no namespace, unlike the other methods.
     */
    fun clear()
}
