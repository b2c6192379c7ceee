/*
 * Encrypts a note under a fresh key into a new vault file, records it, then deletes any replaced
 * note.
 */
package app.obroria

import app.obroria.crypto.CryptoEngine
import app.obroria.crypto.FileCrypto
import app.obroria.data.VaultEntity

import java.util.UUID

/** Guarda una nota nueva; si replace != null, sustituye esa nota (edición). */
internal suspend fun Repository.vaultSaveNote(body: String, title: String, replace: VaultEntity?) {
        val bytes = body.take(20000).toByteArray(Charsets.UTF_8) // 20 000 caracteres máximo
        val id = UUID.randomUUID().toString()
        val key = FileCrypto.newKey()
        // On failure, the partial file is deleted before rethrowing.
        val size = try {
            files.vaultFromBytes(bytes, id, key)
        } catch (e: Exception) {
            files.vaultFile(id).delete(); throw e
        }
        // Blank titles fall back to the default name.
        val name = title.trim().take(80).ifBlank { "Nota" }
        dao.insertVault(
            VaultEntity(
                id, name, "text/plain", size,
                CryptoEngine.enc(key), 0, 0, System.currentTimeMillis()
            )
        )
        // Deleting the old note last means an earlier failure leaves it intact.
        if (replace != null) {
            files.vaultDelete(replace.id)   // borra el cifrado anterior
            dao.deleteVault(replace.id)
        }
    }
