package app.obroria.crypto

/** No hay sesión ni claves con el peer (o el grupo): el mensaje queda pendiente. */
class NoKeysException(message: String) : CryptoException(message)
