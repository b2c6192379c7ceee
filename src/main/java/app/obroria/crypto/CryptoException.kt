package app.obroria.crypto

/** Raíz de todos los errores criptográficos. */
open class CryptoException(message: String, cause: Throwable? = null) : Exception(message, cause)
