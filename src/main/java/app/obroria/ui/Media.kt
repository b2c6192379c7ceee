/*
 * Picks a display file name for a message by decoding its serialized media metadata, and falls
 * back to a fixed default.
 */
package app.obroria.ui

import app.obroria.crypto.MediaMeta
import app.obroria.data.MessageEntity
import app.obroria.data.appJson

object Media {
    fun fileName(m: MessageEntity): String {
        val mp = m.media
        if (mp != null) {
            // Malformed metadata yields null instead of throwing, so it falls through to the
            // default.
            val name: String? = runCatching {
                appJson.decodeFromString(MediaMeta.serializer(), mp).name
            }.getOrNull()
            if (name != null) {
                val nonBlank = if (name.isBlank()) null else name
                if (nonBlank != null) {
                    return nonBlank
                }
            }
        }
        return "obroria"
    }
}
