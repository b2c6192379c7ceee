/*
 * Maps libsignal's protocol store interface onto a BlobStore. Each record is saved as the bytes
 * from its serialize() and rebuilt through its byte-array constructor on read. The class holds
 * nothing besides the BlobStore reference, so every read and write goes straight to it.
 * Per-address data uses addrKey's "name:deviceId" string, which lets prefix queries and deletions
 * reach all devices of one name. The local identity pair and registration id are only read here,
 * so they must already be stored under "self" or the getters throw.
 */
package app.obroria.crypto

import java.nio.ByteBuffer
import java.util.UUID

import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.InvalidKeyIdException
import org.signal.libsignal.protocol.NoSessionException
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.groups.state.SenderKeyRecord
import org.signal.libsignal.protocol.state.IdentityKeyStore
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SessionRecord
import org.signal.libsignal.protocol.state.SignalProtocolStore
import org.signal.libsignal.protocol.state.SignedPreKeyRecord

/**
 * Implementación completa de la interfaz de almacén de libsignal sobre
 * el BlobStore. Toda la persistencia del protocolo vive aquí.
 *
 * Namespaces usados:
 *   "self"      { "idpair" }                        identityKeyPair
 *   "self"      { "regid" }                         registrationId local
 *   "prekey"    { id }                              prekeys de un solo uso
 *   "spk"       { id }                              prekeys firmadas
 *   "kyber"     { id }                              prekeys Kyber
 *   "session"   { "nombre:dev" }                    sesiones
 *   "identity"  { "nombre:dev" }                    clave de identidad de cada peer
 *   "senderkey" { "nombre:dev|distId" }             sender keys (grupos)
 */
class ObroriaStore(private val blobs: BlobStore) : SignalProtocolStore {

    /**
     * Builds the per-device key, e.g. name "ana" and device 2 give "ana:2". The trailing colon in
     * later "$name:" prefixes keeps "ana:" from matching "anabel:2".
     */
    private fun addrKey(a: SignalProtocolAddress) = "${a.name}:${a.deviceId}"

    // — Identidad local —
    override fun getIdentityKeyPair(): IdentityKeyPair =
        IdentityKeyPair(blobs.get("self", "idpair") ?: error("sin identidad"))

    /**
     * Reads the first four bytes of the blob as a big-endian Int, which is ByteBuffer's default
     * order. A missing blob throws IllegalStateException via error().
     */
    override fun getLocalRegistrationId(): Int =
        ByteBuffer.wrap(blobs.get("self", "regid") ?: error("sin registrationId")).getInt()

    // — Identidades de peers: TOFU, se acepta la primera clave vista —
    override fun saveIdentity(address: SignalProtocolAddress, identityKey: IdentityKey): Boolean {
        val k = addrKey(address)
        val actual = blobs.get("identity", k)
        val nueva = identityKey.serialize()
        // An identical key is not rewritten and reports false.
        if (actual != null && actual.contentEquals(nueva)) return false
        blobs.put("identity", k, nueva)
        // True only when a different key was already stored and has just been replaced. A first
        // sighting stores the key and returns false.
        return actual != null
    }

    override fun isTrustedIdentity(
        address: SignalProtocolAddress,
        identityKey: IdentityKey,
        direction: IdentityKeyStore.Direction,
    ): Boolean {
        // An address with no stored key is accepted in either direction, which is the
        // trust-on-first-use rule. Otherwise only a byte-for-byte match is trusted, and because
        // saveIdentity overwrites, a changed key becomes trusted once saved.
        val guardada = blobs.get("identity", addrKey(address)) ?: return true
        return guardada.contentEquals(identityKey.serialize())
    }

    /**
     * Null when saveIdentity has never run for this address.
     */
    override fun getIdentity(address: SignalProtocolAddress): IdentityKey? =
        blobs.get("identity", addrKey(address))?.let { IdentityKey(it) }

    // — Prekeys de un solo uso —
    @Throws(InvalidKeyIdException::class)
    override fun loadPreKey(preKeyId: Int): PreKeyRecord =
        PreKeyRecord(blobs.get("prekey", preKeyId.toString()) ?: throw InvalidKeyIdException("prekey $preKeyId"))

    /**
     * Ids are stored as decimal strings, e.g. 17 becomes "17", so load, contains and remove must
     * use the same conversion.
     */
    override fun storePreKey(preKeyId: Int, record: PreKeyRecord) =
        blobs.put("prekey", preKeyId.toString(), record.serialize())

    /**
     * Presence is tested by fetching the whole blob and checking for null.
     */
    override fun containsPreKey(preKeyId: Int) =
        blobs.get("prekey", preKeyId.toString()) != null

    override fun removePreKey(preKeyId: Int) =
        blobs.delete("prekey", preKeyId.toString())

    // — Prekeys firmadas —
    @Throws(InvalidKeyIdException::class)
    override fun loadSignedPreKey(signedPreKeyId: Int): SignedPreKeyRecord =
        SignedPreKeyRecord(
            blobs.get("spk", signedPreKeyId.toString())
                ?: throw InvalidKeyIdException("signed prekey $signedPreKeyId"),
        )

    /**
     * mapNotNull drops ids whose blob is gone by the time it is fetched.
     */
    override fun loadSignedPreKeys(): List<SignedPreKeyRecord> =
        blobs.ids("spk").mapNotNull { blobs.get("spk", it) }.map { SignedPreKeyRecord(it) }.toMutableList()

    override fun storeSignedPreKey(signedPreKeyId: Int, record: SignedPreKeyRecord) =
        blobs.put("spk", signedPreKeyId.toString(), record.serialize())

    override fun containsSignedPreKey(signedPreKeyId: Int) =
        blobs.get("spk", signedPreKeyId.toString()) != null

    override fun removeSignedPreKey(signedPreKeyId: Int) =
        blobs.delete("spk", signedPreKeyId.toString())

    // — Prekeys Kyber (modo último recurso: sobreviven al primer uso) —
    @Throws(InvalidKeyIdException::class)
    override fun loadKyberPreKey(kyberPreKeyId: Int): KyberPreKeyRecord =
        KyberPreKeyRecord(
            blobs.get("kyber", kyberPreKeyId.toString())
                ?: throw InvalidKeyIdException("kyber prekey $kyberPreKeyId"),
        )

    override fun loadKyberPreKeys(): List<KyberPreKeyRecord> =
        blobs.ids("kyber").mapNotNull { blobs.get("kyber", it) }.map { KyberPreKeyRecord(it) }.toMutableList()

    override fun storeKyberPreKey(kyberPreKeyId: Int, record: KyberPreKeyRecord) =
        blobs.put("kyber", kyberPreKeyId.toString(), record.serialize())

    override fun containsKyberPreKey(kyberPreKeyId: Int) =
        blobs.get("kyber", kyberPreKeyId.toString()) != null

    /**
     * Nothing is deleted or flagged, so a used Kyber prekey stays loadable and listed.
     */
    override fun markKyberPreKeyUsed(kyberPreKeyId: Int) = Unit

    // — Sesiones —
    override fun loadSession(address: SignalProtocolAddress): SessionRecord? =
        blobs.get("session", addrKey(address))?.let { SessionRecord(it) }

    /**
     * Results keep the order of addresses. The first address without a session aborts the whole
     * call with NoSessionException, so no partial list is returned.
     */
    @Throws(NoSessionException::class)
    override fun loadExistingSessions(addresses: List<SignalProtocolAddress>): List<SessionRecord> =
        addresses.map { a ->
            SessionRecord(
                blobs.get("session", addrKey(a))
                    ?: throw NoSessionException(a, "sin sesión con $a"),
            )
        }.toMutableList()

    /**
     * Takes the device id after the first colon of each matching key and drops device 1, e.g.
     * "ana:1" and "ana:3" yield [3].
     */
    override fun getSubDeviceSessions(name: String): List<Int> =
        blobs.ids("session", "$name:").map { it.substringAfter(':').toInt() }
            .filter { it != 1 }.toMutableList()

    /**
     * Overwrites any earlier session for the same address.
     */
    override fun storeSession(address: SignalProtocolAddress, record: SessionRecord) =
        blobs.put("session", addrKey(address), record.serialize())

    override fun containsSession(address: SignalProtocolAddress) =
        blobs.get("session", addrKey(address)) != null

    override fun deleteSession(address: SignalProtocolAddress) =
        blobs.delete("session", addrKey(address))

    /**
     * The "name:" prefix removes the sessions of every device with this name.
     */
    override fun deleteAllSessions(name: String) =
        blobs.deletePrefix("session", "$name:")

    // — Sender keys (cifrado de grupos) —
    override fun storeSenderKey(sender: SignalProtocolAddress, distributionId: UUID, record: SenderKeyRecord) =
        blobs.put("senderkey", "${addrKey(sender)}|$distributionId", record.serialize())

    /**
     * Joins addrKey and the distribution UUID with "|", the same key storeSenderKey writes.
     * Returns null when nothing was stored.
     */
    override fun loadSenderKey(sender: SignalProtocolAddress, distributionId: UUID): SenderKeyRecord? =
        blobs.get("senderkey", "${addrKey(sender)}|$distributionId")?.let { SenderKeyRecord(it) }

    /**
     * Not part of the libsignal interface. The "name:" prefix removes sender keys for all devices
     * and distribution ids of that name.
     */
    internal fun deleteSenderKeysOf(name: String) =
        blobs.deletePrefix("senderkey", "$name:")
}
