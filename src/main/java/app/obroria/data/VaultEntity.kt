package app.obroria.data

import androidx.room.Entity
import androidx.room.PrimaryKey

// Vault entities

@Entity(tableName = "vault_items")
data class VaultEntity(
    @PrimaryKey val id: String,
    val name: String,
    val mime: String,
    val size: Long,
    val fkey: String,
    val w: Int,
    val h: Int,
    val createdAt: Long
)
