package app.obroria.crypto

import app.obroria.data.CryptoBlobEntity
import app.obroria.data.CryptoDao

/** [BlobStore] sobre Room. */
class RoomBlobStore(private val dao: CryptoDao) : BlobStore {
    /**
     * Namespaces and ids pass through to the DAO unchanged, so overwrite behaviour comes from its
     * queries; prefixes get the trailing % that LIKE needs to match by prefix.
     */
    override fun get(ns: String, id: String) = dao.get(ns, id)
    override fun put(ns: String, id: String, data: ByteArray) {
        dao.put(CryptoBlobEntity(ns, id, data))
    }
    override fun delete(ns: String, id: String) = dao.delete(ns, id)
    override fun deletePrefix(ns: String, prefix: String) = dao.deletePrefix(ns, "$prefix%")
    override fun ids(ns: String, prefix: String) = dao.ids(ns, "$prefix%")
    override fun clear() = dao.clear()
}
