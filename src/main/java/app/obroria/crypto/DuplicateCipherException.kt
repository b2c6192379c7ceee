package app.obroria.crypto

/** El mensaje ya fue procesado (duplicado). */
class DuplicateCipherException : CryptoException("mensaje duplicado")
