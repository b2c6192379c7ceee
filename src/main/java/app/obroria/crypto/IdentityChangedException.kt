package app.obroria.crypto

/** La identidad conocida de un peer cambió. */
class IdentityChangedException(val peerId: String) :
    CryptoException("identidad cambiada: $peerId")
