package app.obroria.crypto

import kotlinx.coroutines.coroutineScope

/** Ejecuta el bloque contra el motor dentro de un ámbito de corrutina. */
suspend fun <T> CryptoManager.locked(block: (CryptoEngine) -> T): T = coroutineScope { block(engine) }
