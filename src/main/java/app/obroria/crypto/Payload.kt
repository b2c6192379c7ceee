/*
 * Builds and parses the plaintext JSON body of an envelope: text messages with optional media,
 * burn timer and contact card, skdm payloads carrying encoded bytes, and hello markers. Each
 * builder writes v=1 plus a k discriminator and returns the JSON as bytes, and parse maps those
 * bytes back to a Parsed variant. While parsing, media and card objects pass through validMedia
 * and validCard. An invalid one, or any exception, turns the whole message into Unknown.
 */
package app.obroria.crypto

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * Corpo em claro do envelope.
 *   {"v":1,"k":"text","text":"..."}  ·  {"v":1,"k":"skdm","conv":"...","d":enc(...)}  ·  {"v":1,"k":"hello"}
 */
object Payload {
    /** Teto de tamanho de mídia aceito na checagem local. */
    const val MAX_MEDIA = 500L * 1024 * 1024
    /** Autodestruição: teto de 7 dias. */
    const val MAX_BURN = 7 * 86400
    /**
     * ignoreUnknownKeys lets MediaMeta and ContactCard decode from objects with extra fields, and
     * encodeDefaults also writes their default-valued properties.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val blobRe = Regex("^[0-9a-f-]{36}$")
    private val mimeRe = Regex("^[a-z0-9.+-]+/[a-z0-9.+-]+$")
    private val userRe = Regex("^[a-z0-9][a-z0-9._-]{2,31}$")

    sealed interface Parsed
    data class Text(
        val text: String, val media: MediaMeta? = null, val burn: Int = 0,
        val card: ContactCard? = null,
    ) : Parsed
    data class Skdm(val conv: String, val data: ByteArray) : Parsed
    data object Hello : Parsed
    data object Unknown : Parsed   // campo corrompido/malicioso -> ignorado

    fun text(t: String, media: MediaMeta? = null, burn: Int = 0,
             card: ContactCard? = null): ByteArray =
        buildJsonObject {
            put("v", 1); put("k", "text"); put("text", t)
            media?.let { put("media", json.encodeToJsonElement(MediaMeta.serializer(), it)) }
            card?.let { put("card", json.encodeToJsonElement(ContactCard.serializer(), it)) }
            // Burn is written only when positive and is capped at MAX_BURN, so 1000000 becomes
            // 604800 and 0 leaves the key out.
            if (burn > 0) put("burn", burn.coerceAtMost(MAX_BURN))
        }.toString().toByteArray()
    fun hello() = buildJsonObject { put("v", 1); put("k", "hello") }.toString().toByteArray()
    fun skdm(conv: String, data: ByteArray) = buildJsonObject {
        put("v", 1); put("k", "skdm"); put("conv", conv); put("d", CryptoEngine.enc(data))
    }.toString().toByteArray()

    /** Valida os metadados de mídia recebidos e saneia nome e MIME. */
    fun validMedia(m: MediaMeta): MediaMeta? {
        // A key that fails to decode rejects the metadata, and so does one that doesn't decode to
        // exactly 32 bytes.
        val key = try { CryptoEngine.dec(m.key) } catch (e: Exception) { return null }
        if (key.size != 32) return null
        if (!blobRe.matches(m.blob)) return null
        if (m.size < 0 || m.size > MAX_MEDIA) return null
        if (m.w !in 0..100000 || m.h !in 0..100000) return null
        // Keeps the last path segment for either separator, so "a/b\c.png" becomes "c.png", then
        // drops control characters and caps the name at 120 characters.
        val name = m.name.substringAfterLast('/').substringAfterLast('\\')
            .filter { !it.isISOControl() }.take(120)
        // An unmatched MIME is replaced by octet-stream instead of rejecting the media.
        val mime = m.mime.lowercase().take(100).takeIf { mimeRe.matches(it) } ?: "application/octet-stream"
        return m.copy(name = name, mime = mime)
    }

    /** Contato compartilhado: o username é re-validado e o nome saneado. */
    fun validCard(c: ContactCard): ContactCard? {
        if (!userRe.matches(c.username)) return null
        return ContactCard(c.username, c.name.filter { !it.isISOControl() }.trim().take(60))
    }

    /**
     * Non-object JSON, a failed decode or an undecodable "d" all throw here and end up as Unknown.
     */
    fun parse(bytes: ByteArray): Parsed = runCatching {
        val o = Json.parseToJsonElement(String(bytes)) as JsonObject
        // Returns only string primitives, so a numeric or nested value reads as null.
        fun s(k: String) = (o[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
        when (s("k")) {
            "text" -> {
                val mediaObj = o["media"] as? JsonObject
                val media = mediaObj?.let { validMedia(json.decodeFromJsonElement(MediaMeta.serializer(), it)) }
                // presente mas inválida => trata a mensagem inteira como suspeita
                if (mediaObj != null && media == null) return Unknown
                // Accepts a string or numeric primitive. Unparsable text gives 0, and out-of-range
                // values are clamped, for example -5 becomes 0.
                val burn = ((o["burn"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull() ?: 0)
                    .coerceIn(0, MAX_BURN)
                val cardObj = o["card"] as? JsonObject
                val card = cardObj?.let { validCard(json.decodeFromJsonElement(ContactCard.serializer(), it)) }
                if (cardObj != null && card == null) return Unknown
                Text(s("text") ?: "", media, burn, card)
            }
            "skdm" -> Skdm(s("conv") ?: "", CryptoEngine.dec(s("d") ?: ""))
            "hello" -> Hello
            else -> Unknown
        }
    }.getOrElse { Unknown }   // JSON corrompido/malicioso => descarta, nunca fecha o app
}
