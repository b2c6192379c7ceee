package app.obroria.media

import java.io.IOException

/** Fichero por encima del máximo soportado por archivo. */
class TooLargeException : IOException("el fichero supera el máximo de 500 MB")
