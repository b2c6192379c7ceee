package app.obroria.data

// Vault entities

data class VaultEntity(
    val id: String,
    val name: String,
    val mime: String,
    val size: Long,
    val fkey: String,
    val w: Int,
    val h: Int,
    val createdAt: Long
)
