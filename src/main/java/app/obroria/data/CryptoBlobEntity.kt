/*
 * Room row storing a byte blob, keyed by the ns and id pair.
 */
package app.obroria.data

import androidx.room.Entity

@Entity(tableName = "crypto_blobs", primaryKeys = ["ns", "id"])
class CryptoBlobEntity(
    val ns: String,
    val id: String,
    val data: ByteArray,
)
