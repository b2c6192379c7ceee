package app.obroria

import app.obroria.data.VaultEntity

import java.io.File

/** Descifra el elemento del cofre en el archivo f. */
internal suspend fun Repository.vaultToFile(f: File, v: VaultEntity) {
        // Overwrites f; use closes the stream even if decryption throws.
        f.outputStream().buffered().use { files.vaultDecryptTo(v, it) }
    }
