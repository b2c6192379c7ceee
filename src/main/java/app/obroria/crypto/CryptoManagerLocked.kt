package app.obroria.crypto

/** Ejecuta el bloque contra el motor bajo el mutex del gestor (el miembro [CryptoManager.locked]). */
suspend fun <T> CryptoManager.locked(block: (CryptoEngine) -> T): T = this.locked(block)
