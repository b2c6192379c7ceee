package app.obroria.net

/** Estado agregado del enlace con el servidor. */
enum class ConnState {
    /** Sin conexión con el servidor. */
    Disconnected,

    /** Conectando una conexión nueva al servidor (en curso). */
    Connecting,

    /** Conexión establecida. */
    Online,
}
