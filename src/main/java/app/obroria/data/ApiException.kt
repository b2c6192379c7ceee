package app.obroria.data

/** Error normalizado de la API. */
class ApiException(val status: Int, val code: String, message: String, val retryAfter: Int = 0) :
    Exception(message)
