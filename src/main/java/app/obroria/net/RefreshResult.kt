package app.obroria.net

/** Resultado de renovar el token de acceso. */
enum class RefreshResult { Ok, Network, Fatal }
