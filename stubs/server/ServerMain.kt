// Stand-in for the app's server: command-line entry (class app.obroria.stub.ServerMainKt).
package app.obroria.stub

import java.io.File

/** A setting from the system property [prop], else the environment variable [env], else [default]. */
private fun setting(prop: String, env: String, default: String): String =
    System.getProperty(prop) ?: System.getenv(env) ?: default

fun main(args: Array<String>) {
    val port = setting("obroria.port", "OBRORIA_PORT", "8787").toInt()
    val seed = File(args.firstOrNull() ?: setting("obroria.seed", "OBRORIA_SEED", "stubs/server/seed.json"))
    val ttl = setting("obroria.accessTtl", "OBRORIA_ACCESS_TTL", "300").toLong()
    val ring = setting("obroria.ringTimeout", "OBRORIA_RING_TIMEOUT", "45").toLong()
    val server = StubServer(port, seed, ttl, ring).start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("obroria stub server on http://127.0.0.1:${server.port} (ws path /v1/ws), seed ${seed.path}")
}
