package app.obroria.crypto

// Descifra un paquete de un peer con el motor, a través de CryptoManager.locked.
suspend fun CryptoManager.decryptDirect(sender: String, wire: String): ByteArray =
    locked { it.decrypt(sender, wire) }
