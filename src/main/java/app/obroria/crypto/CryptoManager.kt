package app.obroria.crypto

import app.obroria.data.ApiException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Coordinador único del ciclo de cifrado: mantiene las claves en el servidor,
 * asegura sesiones, decide cuándo rotar, gestiona la distribución de claves de
 * grupo y actúa cuando cambia una clave en caliente (vigilancia activa,
 * auto-reparación, detección de desbalance). UI-agnóstico: la capa de la app
 * le cablea prompts y eventos.
 *
 * `onSessionReset(peer)` se dispara tras cualquier reposición de sesión (por
 * cambio de clave, auto-reparación o desincronización disparada por el otro).
 */
class CryptoManager(
    val engine: CryptoEngine,
    private val server: KeyServer,
    private val selfId: () -> String?,
) {
    var onSessionReset: ((peer: String) -> Unit)? = null

    private val mu = Mutex()

    /**
     * Cada operación sobre el engine corre bajo el mutex, de una en una, y en
     * Dispatchers.IO.
     */
    suspend fun <T> locked(block: (CryptoEngine) -> T): T =
        mu.withLock { withContext(Dispatchers.IO) { block(engine) } }

    /**
     * Asegura la identidad local y mantiene las claves del servidor: si la
     * identidad que el servidor publica no es la de este teléfono, se vuelve a
     * subir todo con replace; si no hay registro, se sube por primera vez; si
     * toca rotar, se rota; y si quedan menos de 25 prekeys, se reponen.
     */
    suspend fun syncKeys() {
        locked { it.ensureIdentity() }
        val c = server.count()
        val identityHex = locked { CryptoEngine.enc(it.identityPublic()) }
        val mismatched = c.registered && !c.identity_key.isNullOrEmpty() && c.identity_key != identityHex
        if (mismatched) {
            server.upload(locked { it.buildUpload(CryptoEngine.ONE_TIME_BATCH) }.copy(replace = true))
            return
        }
        when {
            !c.registered -> server.upload(locked { it.buildUpload() })
            locked { it.rotationDue() } -> server.upload(locked { it.rotate(CryptoEngine.ONE_TIME_BATCH) })
            c.count < CryptoEngine.LOW_WATERMARK -> server.upload(locked { it.buildUpload(CryptoEngine.ONE_TIME_BATCH) })
        }
    }

    /**
     * Si ya hay sesión con [peer], usa esa. Si no, la abre con el bundle de
     * prekeys del servidor. False significa que ese contacto aún no publica
     * claves → el envío debe diferirse.
     */
    suspend fun ensureSession(peer: String): Boolean {
        if (locked { it.hasSession(peer) }) return true
        val bundle = server.bundle(peer) ?: return false
        locked { if (!it.hasSession(peer)) it.processBundle(peer, bundle) } // otro corredor pudo adelantarme
        return true
    }

    suspend fun hasPendingIdentity(peer: String): Boolean = locked { it.hasPendingIdentity(peer) }

    /**
     * Confirma la clave publicada del peer contra la conocida, a lo sumo una
     * vez por peer cada [CHECK_INTERVAL_MS]. Ante un cambio de un contacto no
     * verificado adopta la clave nueva y avisa con `onSessionReset`; de uno
     * verificado la guarda como pendiente y falla de forma explícita. Al
     * corriente no hace nada.
     */
    private suspend fun checkPeer(peer: String) {
        if (!locked { it.hasSession(peer) }) return
        val now = System.currentTimeMillis()
        if (now - (checkedAt[peer] ?: 0L) < CHECK_INTERVAL_MS) return
        val bundle = try {
            server.bundle(peer, peek = true) ?: return
        } catch (e: ApiException) {
            return
        }
        val same = locked { it.isIdentityKnown(peer, it.decodeKey(bundle.identity_key)) } ?: true
        if (same) { checkedAt[peer] = now; return }
        if (!locked { it.isVerified(peer) }) {
            // Contacto no verificado: cambio automático a la clave publicada.
            locked { it.replaceIdentity(peer, it.decodeKey(bundle.identity_key)) }
            checkedAt.remove(peer)
            onSessionReset?.invoke(peer)
            return
        }
        // Verificado: se anota como pendiente y el envío falla de forma explícita.
        locked { it.replacePendingOnly(peer, it.decodeKey(bundle.identity_key)) }
        throw IdentityChangedException(peer)
    }

    /** Antes de cada envío: resuelve un cambio de identidad pendiente y comprueba la clave publicada. */
    private suspend fun prepare(peer: String) {
        if (locked { it.hasPendingIdentity(peer) }) {
            if (!locked { it.isVerified(peer) }) locked { it.acceptPendingIdentity(peer) } // auto-cambio
            else throw IdentityChangedException(peer) // confirmado: falla de forma explícita, no se manda
        }
        checkPeer(peer)
    }

    /** Cifra texto (con adjunto, autodestrucción y tarjeta de contacto opcionales); null sin sesión. */
    suspend fun encryptDirect(
        peer: String,
        text: String,
        media: MediaMeta? = null,
        burn: Int = 0,
        card: ContactCard? = null,
    ): String? {
        prepare(peer)
        if (!ensureSession(peer)) return null
        return locked { it.encrypt(peer, Payload.text(text, media, burn, card)) }
    }

    // ── Grupos ───────────────────────────────────────────────────────────

    /**
     * Asegura que todos los miembros reciban la clave de grupo de [conv]:
     * asegura sesión y, a quienes aún no la tienen, les manda la clave de
     * distribución cifrada pareja a pareja. Devuelve cuántos se omitieron (sin
     * sesión, con cambio de identidad sin resolver o con error del servidor).
     */
    suspend fun distributeGroupKey(conv: String, members: List<String>): Int {
        val me = selfId() ?: return 0
        // Solo a quienes aún no recibieron esta clave.
        val pending = locked { it.undistributed(conv, members.filter { p -> p != me }) }
        if (pending.isEmpty()) return 0
        val distributionBlob = locked { it.groupDistribution(conv, me) }
        var skipped = 0
        for (peer in pending) {
            try {
                prepare(peer)
                if (!ensureSession(peer)) { skipped++; continue }
                val wire = locked { it.encrypt(peer, Payload.skdm(conv, distributionBlob)) }
                server.relay(conv, peer, UUID.randomUUID().toString(), wire)
                locked { it.markDistributed(conv, peer) }
            } catch (e: IdentityChangedException) {
                skipped++ // cambio de identidad sin resolver → dejarlo para la próxima
            } catch (e: ApiException) {
                if (e.code == "network") throw e
                skipped++
            }
        }
        return skipped
    }

    /** Cifra un mensaje de texto (con adjunto y/o autodestrucción) para el grupo (SenderKey). */
    suspend fun encryptGroup(
        conv: String,
        text: String,
        media: MediaMeta? = null,
        burn: Int = 0,
        card: ContactCard? = null,
    ): String {
        val s = selfId() ?: throw CryptoException("sin sesión")
        return locked { it.encryptGroup(conv, s, Payload.text(text, media, burn, card)) }
    }

    /** Rota la clave de grupo de [conv]. */
    suspend fun rotateGroup(conv: String) { locked { it.rotateGroup(conv) } }

    // ── Recepción ────────────────────────────────────────────────────────

    /**
     * Descifra un mensaje directo. Ante identidad inesperada de un contacto no
     * verificado acepta la clave pendiente, avisa con `onSessionReset` y reintenta; de uno verificado
     * devuelve [Incoming.Identity] sin tocar nada.
     */
    suspend fun decryptDirect(sender: String, wire: String): Incoming {
        val result = classify { locked { it.decrypt(sender, wire) } }
        if (result != Incoming.Identity || locked { it.isVerified(sender) }) return result
        locked { it.acceptPendingIdentity(sender) }
        onSessionReset?.invoke(sender)
        return classify { locked { it.decrypt(sender, wire) } }
    }

    /** Descifra un mensaje de grupo. */
    suspend fun decryptGroup(sender: String, wire: String): Incoming =
        classify { locked { it.decryptGroup(sender, wire) } }

    private suspend fun classify(block: suspend () -> ByteArray): Incoming = try {
        val p = Payload.parse(block())
        if (p is Payload.Text) Incoming.Ok(p.text, p.media, p.burn, p.card)
        else Incoming.Bad
    } catch (e: IdentityChangedException) {
        Incoming.Identity
    } catch (e: DuplicateCipherException) {
        Incoming.Duplicate
    } catch (e: NoKeysException) {
        Incoming.Pending
    } catch (e: CryptoException) {
        Incoming.Bad
    }

    /**
     * Atiende un mensaje de control (p. ej. la clave de grupo de otro
     * miembro). Devuelve true si era de control y la capa de la app NO debe
     * tratarlo como un mensaje visible.
     */
    suspend fun handleControl(from: String, wire: String): Boolean = try {
        val clear = try {
            locked { it.decrypt(from, wire) }
        } catch (e: IdentityChangedException) {
            // Contacto no verificado: aceptar la clave nueva, avisar y reintentar.
            if (locked { it.isVerified(from) }) throw e
            locked { it.acceptPendingIdentity(from) }
            onSessionReset?.invoke(from)
            locked { it.decrypt(from, wire) }
        }
        when (val p = Payload.parse(clear)) {
            is Payload.Skdm -> { locked { it.processDistribution(from, p.data) }; true }
            else -> false
        }
    } catch (e: CryptoException) { false }

    // ── Auto-reparación ──────────────────────────────────────────────────

    private val healedAt = ConcurrentHashMap<String, Long>()

    /**
     * Recupera una sesión rota re-emparejando con el bundle del servidor y
     * enviando un `Hello`. Como mucho un intento cada cinco minutos por peer.
     */
    suspend fun heal(peer: String, conv: String): Boolean {
        val now = System.currentTimeMillis()
        if (now - (healedAt[peer] ?: 0L) < 5L * 60 * 1000) return false
        healedAt[peer] = now
        return try {
            if (locked { it.hasPendingIdentity(peer) }) {
                if (locked { it.isVerified(peer) }) return false // decisión explícita pendiente
                locked { it.acceptPendingIdentity(peer) } // auto-cambio como en prepare()
            }
            val bundle = server.bundle(peer) ?: return false
            val wire = locked {
                it.resetSession(peer) // re-emparejado
                it.processBundle(peer, bundle)
                it.encrypt(peer, Payload.hello())
            }
            server.relay(conv, peer, UUID.randomUUID().toString(), wire)
            onSessionReset?.invoke(peer)
            true
        } catch (e: ApiException) {
            healedAt.remove(peer)
            false
        } catch (e: CryptoException) {
            false
        }
    }

    // ── Cambio de clave detectado en vivo ────────────────────────────────

    private val checkedAt = ConcurrentHashMap<String, Long>()

    // ── Resolución por el usuario de un cambio de clave ──────────────────

    /** Peers con un cambio de clave anotado y aún no resuelto. */
    suspend fun peersWithPendingIdentity(): List<String> = locked { it.pendingPeers() }

    /** El usuario acepta el cambio: adopta la clave nueva. */
    suspend fun accept(peer: String) { locked { it.acceptPendingIdentity(peer) } }

    /** Olvida al contacto y sus marcas de comprobación y reparación. */
    suspend fun forget(peer: String) {
        locked { it.forgetPeer(peer) }
        checkedAt.remove(peer); healedAt.remove(peer)
    }

    /** Descarta el cambio de clave pendiente. */
    suspend fun dismiss(peer: String) { locked { it.dismissPendingIdentity(peer) } }

    // ── Verificación de identidad ────────────────────────────────────────

    /**
     * El número de seguridad, o null sin identidad propia.
     */
    suspend fun safety(peer: String): SafetyNumber? = locked {
        val s = selfId() ?: return@locked null
        it.safetyNumber(s, peer)
    }

    /**
     * El número que corresponde al CÓDIGO ENTRANTE pendiente (el que se muestra
     * en la alerta de un cambio de clave), no al vigente — null sin identidad
     * propia o según lo que devuelva el engine.
     */
    suspend fun pendingSafety(peer: String): SafetyNumber? = locked {
        val s = selfId() ?: return@locked null
        it.pendingSafetyNumber(s, peer)
    }

    suspend fun isVerified(peer: String): Boolean = locked { it.isVerified(peer) }

    suspend fun setVerified(peer: String, v: Boolean) { locked { it.setVerified(peer, v) } }

    /**
     * Compara el fingerprint escaneado contra la identidad conocida del peer;
     * false sin identidad propia.
     */
    suspend fun matchesScanned(peer: String, scanned: ByteArray): Boolean = locked {
        val s = selfId() ?: return@locked false
        it.matchesScanned(s, peer, scanned)
    }

    // ── Estado local ─────────────────────────────────────────────────────

    /** Borra el estado criptográfico local. */
    suspend fun wipe() { locked { it.wipe() } }

    private companion object {
        const val CHECK_INTERVAL_MS = 10L * 1000 // intervalo mínimo entre comprobaciones por peer
    }
}
