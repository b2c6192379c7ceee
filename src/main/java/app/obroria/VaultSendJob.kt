package app.obroria

import androidx.core.content.FileProvider
import app.obroria.data.VaultEntity
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun Repository.vaultSendJob(v: VaultEntity, targets: List<String>) {
    // Characters outside A-Za-z0-9._- become "_", so "mi foto.jpg" becomes "mi_foto.jpg"; a blank
    // name falls back to "archivo".
    val safe = v.name.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "archivo" }
    for (conv in targets) {
        // Un destino que falla no corta el envio a los demas.
        try {
            // A fresh nanoTime directory per target keeps same-named copies apart.
            val f = File(context.cacheDir, "media/${System.nanoTime()}").apply { mkdirs() }.let { dir ->
                File(dir, safe)
            }
            // The volume is reopened and the file copied again for every target.
            decryptForSending(f, this, v)
            sendMedia(conv, FileProvider.getUriForFile(context, "${context.packageName}.files", f), "", 0)
        } catch (e: CancellationException) { throw e } catch (e: Exception) {}
    }
}

private suspend fun decryptForSending(dest: File, repo: Repository, v: VaultEntity) {
    // The item is decrypted from the vault into the file that is sent.
    withContext(Dispatchers.IO) { repo.vaultToFile(dest, v) }
}
