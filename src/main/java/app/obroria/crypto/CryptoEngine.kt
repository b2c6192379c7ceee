package app.obroria.crypto

import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import org.signal.libsignal.protocol.DuplicateMessageException
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.InvalidKeyException
import org.signal.libsignal.protocol.InvalidKeyIdException
import org.signal.libsignal.protocol.InvalidMessageException
import org.signal.libsignal.protocol.InvalidVersionException
import org.signal.libsignal.protocol.LegacyMessageException
import org.signal.libsignal.protocol.NoSessionException
import org.signal.libsignal.protocol.SessionBuilder
import org.signal.libsignal.protocol.SessionCipher
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.UntrustedIdentityException
import org.signal.libsignal.protocol.ecc.Curve
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.fingerprint.Fingerprint
import org.signal.libsignal.protocol.fingerprint.NumericFingerprintGenerator
import org.signal.libsignal.protocol.groups.GroupCipher
import org.signal.libsignal.protocol.groups.GroupSessionBuilder
import org.signal.libsignal.protocol.kem.KEMKeyPair
import org.signal.libsignal.protocol.kem.KEMKeyType
import org.signal.libsignal.protocol.kem.KEMPublicKey
import org.signal.libsignal.protocol.message.CiphertextMessage
import org.signal.libsignal.protocol.message.PreKeySignalMessage
import org.signal.libsignal.protocol.message.SenderKeyDistributionMessage
import org.signal.libsignal.protocol.message.SignalMessage
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyBundle
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SignedPreKeyRecord

/**
 * Todo el cifrado de extremo a extremo, con el protocolo de Signal:
 *  - Sesiones 1:1: X3DH + Doble Trinquete.
 *  - Poscuántico: el paso inicial incorpora ML-KEM (Kyber), así que un
 *    adversario con un ordenador cuántico futuro no puede descifrar capturas
 *    de hoy.
 *  - Grupos: Sender Keys.
 *
 * El estado vive en el BlobStore.
 */
class CryptoEngine(
    private val blobs: BlobStore,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    val store = ObroriaStore(blobs)
    private val rnd = SecureRandom()

    companion object {
        // Un solo dispositivo por usuario.
        const val DEVICE_ID = 1
        // Versión e iteraciones de la huella numérica de Signal.
        private const val FINGERPRINT_VERSION = 2
        private const val FINGERPRINT_ITERATIONS = 5200
        // Rotación de firmadas: cada 7 días.
        const val ROTATE_EVERY_MS = 7L * 24 * 3600 * 1000
        // Conservar la actual + la anterior al podar.
        private const val KEEP_OLD_SIGNED = 2
        // Política de one-shot: 100 en subida / 25 por debajo para reponer.
        const val ONE_TIME_BATCH = 100
        const val LOW_WATERMARK = 25

        private val b64e: Base64.Encoder = Base64.getEncoder()
        private val b64d: Base64.Decoder = Base64.getDecoder()
        fun enc(b: ByteArray): String = b64e.encodeToString(b)
        fun dec(s: String): ByteArray = b64d.decode(s)

        // Huella v2 con el algoritmo de Signal: ambos lados con las mismas
        // identidades obtienen el mismo safety number y coinciden al escanear el QR.
        fun fingerprint(
            localId: String, localKey: IdentityKey, remoteId: String, remoteKey: IdentityKey,
        ): Fingerprint =
            NumericFingerprintGenerator(FINGERPRINT_ITERATIONS).createFor(
                FINGERPRINT_VERSION,
                localId.toByteArray(Charsets.UTF_8), localKey,
                remoteId.toByteArray(Charsets.UTF_8), remoteKey,
            )
    }

    private fun addr(userId: String) = SignalProtocolAddress(userId, DEVICE_ID)

    // Contadores locales de ids (firmada, one-shot): nunca se reutilizan.
    private fun getInt(id: String): Int = blobs.get("self", id)?.let { ByteBuffer.wrap(it).int } ?: 0
    private fun putInt(id: String, v: Int) = blobs.put("self", id, ByteBuffer.allocate(4).putInt(v).array())
    // The incremented value is stored before it is returned, so an id is never handed out twice. A
    // missing counter reads as 0, so the first id is 1.
    private fun nextId(counter: String): Int = (getInt(counter) + 1).also { putInt(counter, it) }

    /** ¿Tengo identidad creada? (no la regeneres: hacerlo invalida las firmadas/verificaciones). */
    fun hasIdentity() = blobs.get("self", "idpair") != null

    /** Crea la identidad Signal la primera vez. Devuelve true si la acaba de crear. */
    fun ensureIdentity(): Boolean {
        if (hasIdentity()) return false
        blobs.put("self", "idpair", IdentityKeyPair.generate().serialize())
        // nextInt(16380) + 1 gives a registration id in the range 1..16380, stored as 4 big-endian
        // bytes.
        blobs.put("self", "regid", ByteBuffer.allocate(4).putInt(rnd.nextInt(16380) + 1).array())
        return true
    }

    /** Clave de identidad propia (verificación por huella). */
    fun identityPublic(): ByteArray = store.getIdentityKeyPair().getPublicKey().serialize()

    /** Clave firmada nueva: sube el id y la persiste en el store. */
    private fun newSignedPreKey(): SignedPreKeyRecord {
        val kp = Curve.generateKeyPair()
        val sig = store.getIdentityKeyPair().getPrivateKey().calculateSignature(kp.getPublicKey().serialize())
        val rec = SignedPreKeyRecord(nextId("next_spk"), clock(), kp, sig)
        store.storeSignedPreKey(rec.id, rec)
        return rec
    }

    /** Nueva clave Kyber firmada: igual que la clásica, persistida en el store. */
    private fun newKyberPreKey(): KyberPreKeyRecord {
        val kp = KEMKeyPair.generate(KEMKeyType.KYBER_1024)
        val sig = store.getIdentityKeyPair().getPrivateKey().calculateSignature(kp.getPublicKey().serialize())
        val rec = KyberPreKeyRecord(nextId("next_kyber"), clock(), kp, sig)
        store.storeKyberPreKey(rec.id, rec)
        return rec
    }

    /** n one-shot nuevas, persistidas en el store y listas para servir. */
    private fun newOneTimeKeys(n: Int): List<OneTimeDto> = (0 until n).map {
        // Each key is persisted before its public half is returned. With n = 0, the result is
        // empty and no counter moves.
        val kp = Curve.generateKeyPair(); val rec = PreKeyRecord(nextId("next_otk"), kp)
        store.storePreKey(rec.id, rec)
        OneTimeDto(rec.id, enc(kp.getPublicKey().serialize()))
    }

    /** Firmada actual (la más reciente). */
    private fun currentSigned(): SignedPreKeyRecord? = store.loadSignedPreKeys().maxByOrNull { it.id }
    private fun currentKyber(): KyberPreKeyRecord? = store.loadKyberPreKeys().maxByOrNull { it.id }

    /**
     * (Re)genera identidad si falta + clave firmada clásica + Kyber +
     * [oneTime] claves one-shot, todo persistido en el store, y devuelve
     * el bundle listo para subir al servidor.
     */
    fun buildUpload(oneTime: Int = ONE_TIME_BATCH): UploadDto {
        // The identity must exist before the registration id and public key are read below.
        ensureIdentity()
        // The signed prekey and Kyber key are reused if they exist. Only one-time keys are minted
        // on every call, 100 by default.
        val spk = currentSigned() ?: newSignedPreKey()
        val kyber = currentKyber() ?: newKyberPreKey()
        return UploadDto(
            registration_id = store.getLocalRegistrationId(),
            identity_key = enc(identityPublic()),
            signed_prekey = SignedKeyDto(spk.id, enc(spk.keyPair.publicKey.serialize()), enc(spk.signature)),
            kyber_prekey = SignedKeyDto(kyber.id, enc(kyber.keyPair.publicKey.serialize()), enc(kyber.signature)),
            one_time = newOneTimeKeys(oneTime),
        )
    }

    /** ¿Toca rotar? (clave firmada con 7 días o más). */
    fun rotationDue(): Boolean =
        currentSigned()?.let { clock() - it.timestamp >= ROTATE_EVERY_MS } ?: false

    /**
     * Rotación periódica: genera una firmada nueva y una Kyber nueva, y
     * poda las antiguas (conserva solo las dos más recientes).
     * Devuelve el bundle para subir (opcionalmente repone one-shot).
     */
    fun rotate(oneTime: Int = 0): UploadDto {
        // The new keys must exist before pruning, so that the kept pair is the new key plus the
        // previous one. buildUpload then picks the new key as the max id.
        newSignedPreKey(); newKyberPreKey()
        prune("spk") { store.loadSignedPreKeys().map { it.id } }
        prune("kyber") { store.loadKyberPreKeys().map { it.id } }
        return buildUpload(oneTime)
    }

    private fun prune(ns: String, ids: () -> List<Int>) {
        // Keeps the two highest ids, the newest and the one before it, and deletes the rest. Lower
        // ids are older because ids come from counters that only increase.
        ids().sortedDescending().drop(KEEP_OLD_SIGNED).forEach { blobs.delete(ns, it.toString()) }
    }

    /** Compara una identidad con la fijada para ese contacto. */
    fun isIdentityKnown(peer: String, identity: ByteArray): Boolean? =
        peerIdentity(peer)?.let { it.contentEquals(identity) }   // null=nueva, false=cambió, true=igual

    fun decodeKey(b64: String): ByteArray = dec(b64)

    fun hasSession(peer: String): Boolean = store.containsSession(addr(peer))

    /** Adopta el paquete de claves de un contacto (abrir sesión). */
    fun processBundle(peer: String, b: BundleDto) {
        try {
            val one = b.one_time
            val bundle = PreKeyBundle(
                b.registration_id, b.device_id, one?.id ?: -1,
                one?.let { ECPublicKey(dec(it.pub)) }, b.signed_prekey.id,
                ECPublicKey(dec(b.signed_prekey.pub)),
                dec(b.signed_prekey.sig),
                IdentityKey(dec(b.identity_key)),
                b.kyber_prekey.id,
                KEMPublicKey(dec(b.kyber_prekey.pub)),
                dec(b.kyber_prekey.sig),
            )
            SessionBuilder(store, addr(peer)).process(bundle)
        } catch (e: UntrustedIdentityException) {
            // La nueva identidad queda como pendiente hasta que el usuario la acepte.
            runCatching { putPending(peer, dec(b.identity_key)) }
            // An exception thrown inside a catch block is not caught by its sibling catches, so
            // this reaches the caller unwrapped.
            throw IdentityChangedException(peer)
        } catch (e: InvalidKeyException) {
            throw CryptoException("bundle no válido", e)
        } catch (e: CryptoException) {
            throw e
        } catch (e: Exception) {
            throw CryptoException("bundle no válido", e)
        }
    }

    /** Guarda una identidad recibida como pendiente hasta que el usuario la acepte. */
    private fun putPending(peer: String, identity: ByteArray) =
        blobs.put("identity_pending", "$peer:$DEVICE_ID", identity)

    /** Cifra un mensaje para un contacto (sesión ya establecida). */
    fun encrypt(peer: String, plaintext: ByteArray): String {
        try {
            val cipher = SessionCipher(store, addr(peer))
            // Padding is added before encryption, and decrypt removes it with Padding.unpad after
            // decryption.
            val msg = cipher.encrypt(Padding.pad(plaintext))
            return wire(msg)
        } catch (e: NoSessionException) {
            throw NoKeysException("sin sesión con $peer")
        } catch (e: UntrustedIdentityException) {
            throw IdentityChangedException(peer)
        }
    }

    /** Descifra un mensaje recibido. */
    fun decrypt(peer: String, wire: String): ByteArray {
        val (type, raw) = parseWire(wire)
        val cipher = SessionCipher(store, addr(peer))
        try {
            val bytes = when (type) {
                CiphertextMessage.PREKEY_TYPE -> cipher.decrypt(PreKeySignalMessage(raw))
                CiphertextMessage.WHISPER_TYPE -> cipher.decrypt(SignalMessage(raw))
                else -> throw CryptoException("tipo de mensaje no válido: $type")
            }
            return Padding.unpad(bytes)
        } catch (e: UntrustedIdentityException) {
            // Guarda la nueva clave como pendiente SIN borrar la sesión:
            // eso lo hace acceptPendingIdentity.
            if (type == CiphertextMessage.PREKEY_TYPE) {
                // Only prekey messages carry the sender's identity key, so a plain message with an
                // untrusted identity records nothing as pending.
                runCatching { putPending(peer, PreKeySignalMessage(raw).identityKey.serialize()) }
            }
            throw IdentityChangedException(peer)
        } catch (e: DuplicateMessageException) {
            throw DuplicateCipherException()
        } catch (e: NoSessionException) {
            throw NoKeysException("sin sesión con $peer")
        } catch (e: InvalidKeyIdException) {
            throw CryptoException("prekey desconocida", e)
        } catch (e: InvalidMessageException) {
            throw CryptoException("mensaje no válido", e)
        } catch (e: InvalidVersionException) {
            throw CryptoException("versión no soportada", e)
        } catch (e: InvalidKeyException) {
            throw CryptoException("clave no válida", e)
        } catch (e: CryptoException) {
            throw e
        } catch (e: Exception) {   // flujos libsignal no previstos: aviso genérico
            throw CryptoException("no se pudo descifrar", e)
        } catch (e: AssertionError) {   // tampoco se escapan de esta función
            throw CryptoException("no se pudo descifrar", e)
        }
    }

    // ---- Grupos (Sender Keys) ----

    /** Estado local de un grupo: id de distribución propio + a quién se la envié. */
    private class GroupState(var distId: UUID, val sent: MutableSet<String>)

    private fun loadGroup(conv: String): GroupState {
        val raw = blobs.get("group", conv)
        if (raw != null) {
            val parts = String(raw, Charsets.UTF_8).split('\n')
            return GroupState(UUID.fromString(parts[0]), parts.drop(1).filter { it.isNotEmpty() }.toMutableSet())
        }
        /**
         * Saved on first load, so every later call sees the same distId.
         */
        return GroupState(UUID.randomUUID(), mutableSetOf()).also { saveGroup(conv, it) }
    }

    private fun saveGroup(conv: String, g: GroupState) {
        // Sorting makes the stored bytes independent of set order.
        val serialized = (listOf(g.distId.toString()) + g.sent.sorted()).joinToString("\n")
        blobs.put("group", conv, serialized.toByteArray(Charsets.UTF_8))
    }

    /** Mi distribución (serializada) para un grupo; genera mi cadena de envío si no existe. */
    fun groupDistribution(conv: String, selfId: String): ByteArray {
        val g = loadGroup(conv)
        return GroupSessionBuilder(store).create(addr(selfId), g.distId).serialize()
    }

    /** Miembros del grupo a quienes aún no les he enviado mi distribución. */
    fun undistributed(conv: String, members: Collection<String>): List<String> {
        val g = loadGroup(conv)
        return members.filter { it !in g.sent }.sorted()
    }

    /** Marca a un miembro como ya distribuido (se llama tras enviarle la SKDM). */
    fun markDistributed(conv: String, member: String) {
        val g = loadGroup(conv)
        // Writes only when the member is new; repeated calls do nothing.
        if (g.sent.add(member)) saveGroup(conv, g)
    }

    /** Rota mi clave de envío de un grupo: id de distribución nuevo + sin distribuir a nadie. */
    fun rotateGroup(conv: String) {
        val g = loadGroup(conv)
        // A new distId means groupDistribution creates a new sending chain. Clearing sent makes
        // undistributed return every member again.
        g.distId = UUID.randomUUID()
        g.sent.clear()
        saveGroup(conv, g)
    }

    /** Cifra un mensaje de grupo (con mi clave de envío). */
    fun encryptGroup(conv: String, selfId: String, plaintext: ByteArray): String {
        val g = loadGroup(conv)
        try {
            val msg = GroupCipher(store, addr(selfId)).encrypt(g.distId, Padding.pad(plaintext))
            return wire(msg)
        } catch (e: NoSessionException) {
            throw NoKeysException("sin clave de envío para el grupo")
        }
    }

    /** Adopta la distribución de claves de un miembro. */
    fun processDistribution(sender: String, skdm: ByteArray) {
        try {
            GroupSessionBuilder(store).process(addr(sender), SenderKeyDistributionMessage(skdm))
        } catch (e: InvalidMessageException) {
            throw CryptoException("distribución de clave no válida", e)
        }
    }

    /** Descifra un mensaje de grupo recibido del miembro sender. */
    fun decryptGroup(sender: String, wire: String): ByteArray {
        val (type, raw) = parseWire(wire)
        // Any other type is rejected before GroupCipher is called.
        if (type != CiphertextMessage.SENDERKEY_TYPE) throw CryptoException("tipo de mensaje de grupo no válido: $type")
        try {
            return Padding.unpad(GroupCipher(store, addr(sender)).decrypt(raw))
        } catch (e: NoSessionException) {
            throw NoKeysException("sin clave de envío de $sender")
        } catch (e: DuplicateMessageException) {
            throw DuplicateCipherException()   // reentrega
        } catch (e: InvalidMessageException) {
            throw CryptoException("mensaje de grupo no válido", e)
        } catch (e: LegacyMessageException) {
            throw CryptoException("mensaje antiguo", e)
        } catch (e: CryptoException) {
            throw e
        } catch (e: Exception) {
            throw CryptoException("no se pudo descifrar", e)
        } catch (e: AssertionError) {
            throw CryptoException("no se pudo descifrar", e)
        }
    }

    // ---- Verificación de claves (Safety Number) ----

    /** Clave de identidad fijada de un contacto (TOFU por (usuario, dispositivo)), o null. */
    fun peerIdentity(peer: String): ByteArray? = blobs.get("identity", "$peer:$DEVICE_ID")

    /** ¿Hay una clave NUEVA pendiente (alerta de cambio aún sin aceptar)? */
    fun hasPendingIdentity(peer: String): Boolean = blobs.get("identity_pending", "$peer:$DEVICE_ID") != null

    /** Nombres con una clave nueva sin aceptar. */
    fun pendingPeers(): List<String> =
        blobs.ids("identity_pending").map { it.substringBefore(':') }

    /**
     * Promueve la clave pendiente a la fijada, reinicia la verificación,
     * cierra las sesiones y borra las claves de envío de grupo del contacto.
     * No hace nada si no hay clave pendiente.
     */
    fun acceptPendingIdentity(peer: String) {
        val pending = blobs.get("identity_pending", "$peer:$DEVICE_ID") ?: return
        // The pinned identity is written before the pending one is deleted. A failure in between
        // leaves the pending key still retrievable.
        blobs.put("identity", "$peer:$DEVICE_ID", pending)
        blobs.delete("identity_pending", "$peer:$DEVICE_ID")
        // The mark holds the bytes of the old identity, so it no longer applies once the identity
        // changes.
        blobs.delete("verified", "$peer:$DEVICE_ID")   // verificación por huella reiniciada
        // Without sessions, the next encrypt raises NoKeysException until a new bundle is
        // processed.
        store.deleteAllSessions(peer)
        store.deleteSenderKeysOf(peer)
        // El contacto vuelve a quedar sin mi distribución en cada grupo.
        for (conv in blobs.ids("group")) {
            val g = loadGroup(conv)
            // Makes undistributed list this peer again, so they receive my distribution under the
            // new identity.
            if (g.sent.remove(peer)) saveGroup(conv, g)
        }
    }

    /** Olvida a un contacto; conserva su identidad solo si estaba verificada. */
    fun forgetPeer(peer: String) {
        // isVerified reads the pinned identity, so it has to be evaluated before anything is
        // deleted.
        val verificado = isVerified(peer)   // antes de borrar nada
        store.deleteAllSessions(peer)
        store.deleteSenderKeysOf(peer)
        blobs.delete("identity_pending", "$peer:$DEVICE_ID")
        if (!verificado) {
            // Sin huella verificada no se conserva la clave fijada.
            blobs.delete("identity", "$peer:$DEVICE_ID")
            blobs.delete("verified", "$peer:$DEVICE_ID")
        }
        for (conv in blobs.ids("group")) {
            val g = loadGroup(conv)
            if (g.sent.remove(peer)) saveGroup(conv, g)
        }
    }

    /** Borra todas las sesiones con el contacto. */
    fun resetSession(peer: String) {
        store.deleteAllSessions(peer)
    }

    /** Fija la identidad recibida como pendiente, sin aceptarla. */
    fun replacePendingOnly(peer: String, identity: ByteArray) = putPending(peer, identity)

    /** Fija la identidad recibida como pendiente y la acepta. */
    fun replaceIdentity(peer: String, identity: ByteArray) {
        putPending(peer, identity)
        // Going through pending means a replacement runs the same reset steps as an accepted
        // change.
        acceptPendingIdentity(peer)
    }

    /** Desestimar el aviso de cambio de clave sin aceptarlo. */
    fun dismissPendingIdentity(peer: String) =
        blobs.delete("identity_pending", "$peer:$DEVICE_ID")

    /**
     * Estado de verificación de la identidad ACTUAL de un contacto.
     * Verificada = marca guardada y la identidad actual no ha cambiado desde
     * entonces (si ha cambiado, la marca deja de valer sola).
     */
    fun isVerified(peer: String): Boolean {
        // The mark stores the identity bytes from the moment of verification. Any later change to
        // the pinned identity makes the comparison false.
        val mark = blobs.get("verified", "$peer:$DEVICE_ID") ?: return false
        val cur = peerIdentity(peer) ?: return false
        return mark.contentEquals(cur)
    }

    /** Marca o desmarca verificado para la identidad actual (no hace nada si no hay identidad). */
    fun setVerified(peer: String, verified: Boolean) {
        if (!verified) { blobs.delete("verified", "$peer:$DEVICE_ID"); return }
        val id = peerIdentity(peer) ?: return
        // Stores the current identity bytes as the mark, which is what isVerified compares
        // against.
        blobs.put("verified", "$peer:$DEVICE_ID", id)
    }

    /**
     * Huella numérica v2 (Signal-compatible). Ambos lados obtienen el mismo
     * safetyNumber e iguales scannables. null si no tengo identidad del peer.
     * [identity] permite calcular la huella de la identidad PENDIENTE sin
     * adoptarla.
     */
    fun safetyNumber(selfId: String, peer: String, identity: ByteArray? = peerIdentity(peer)): SafetyNumber? {
        val remote = identity ?: return null
        // Local and remote ids are passed as UTF-8 bytes. The other side passes the same values
        // swapped and gets the same number.
        val fp = fingerprint(selfId, store.getIdentityKeyPair().getPublicKey(), peer, IdentityKey(remote))
        return SafetyNumber(fp.getDisplayableFingerprint().getDisplayText(), fp.getScannableFingerprint().getSerialized())
    }

    /** Huella de la identidad pendiente de un contacto, o null si no hay. */
    fun pendingSafetyNumber(selfId: String, peer: String): SafetyNumber? =
        blobs.get("identity_pending", "$peer:$DEVICE_ID")?.let { safetyNumber(selfId, peer, it) }

    /** ¿Coincide la huella escaneada con la de la identidad fijada del contacto? */
    fun matchesScanned(selfId: String, peer: String, scanned: ByteArray): Boolean {
        val remote = peerIdentity(peer) ?: return false
        return try {
            val fp = fingerprint(selfId, store.getIdentityKeyPair().getPublicKey(), peer, IdentityKey(remote))
            // An exception, for example from data that cannot be parsed, counts as no match.
            fp.getScannableFingerprint().compareTo(scanned)
        } catch (e: Exception) { false }   // QR corrupto/ajeno -> no verifica
    }

    // This also deletes the identity, so hasIdentity becomes false and ensureIdentity will create
    // a new one.
    fun wipe() = blobs.clear()

    // ---- internos ----

    private fun wire(m: CiphertextMessage): String = "${m.type}:${enc(m.serialize())}"

    private fun parseWire(w: String): Pair<Int, ByteArray> {
        // i < 1 rejects both a missing colon (-1) and an empty type (0). For "12:xyz", i is 2, the
        // type is 12 and the payload is "xyz".
        val i = w.indexOf(':'); if (i < 1) throw CryptoException("formato de mensaje no válido")
        val type = w.substring(0, i).toIntOrNull() ?: throw CryptoException("formato de mensaje no válido")
        return try {
            type to dec(w.substring(i + 1))   // Base64 corrupto/manipulado ⇒ error en español, no crash
        } catch (e: IllegalArgumentException) {
            throw CryptoException("base64 no válido", e)
        }
    }
}
