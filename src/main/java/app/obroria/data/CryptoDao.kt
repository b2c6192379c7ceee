/*
 * Room DAO over crypto_blobs; put overwrites any row with the same ns and id, and every query
 * except clear stays within one ns.
 */
package app.obroria.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CryptoDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE) fun put(b: CryptoBlobEntity)
    @Query("SELECT data FROM crypto_blobs WHERE ns = :ns AND id = :id")
    fun get(ns: String, id: String): ByteArray?
    @Query("SELECT id FROM crypto_blobs WHERE ns = :ns AND id LIKE :prefix")
    fun ids(ns: String, prefix: String): List<String>
    @Query("DELETE FROM crypto_blobs WHERE ns = :ns AND id = :id")
    fun delete(ns: String, id: String)
    /**
     * prefix is used as a raw LIKE pattern, so it matches as a prefix only when it ends in %, and
     * any _ or % in it acts as a wildcard.
     */
    @Query("DELETE FROM crypto_blobs WHERE ns = :ns AND id LIKE :prefix")
    fun deletePrefix(ns: String, prefix: String)
    @Query("DELETE FROM crypto_blobs")
    fun clear()
}
