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
            vaultSendBlock(f, this, v)
            sendMedia(conv, FileProvider.getUriForFile(context, "${context.packageName}.files", f), "", 0)
        } catch (e: CancellationException) { throw e } catch (e: Exception) {}
    }
}

private suspend fun vaultSendBlock(dest: File, repo: Repository, v: VaultEntity) {
    withContext(Dispatchers.IO) {
        dest.outputStream().use { out ->
            app.obroria.data.VeraCrypt.open(repo.context.getDatabasePath("vault_${v.id}"), repo.vaultPassword(),
                v.totalBytes, repo.context.getDatabasePath("vault_${v.id}.salt").readBytes(),
                v.crypto, app.obroria.data.VeraCrypt.VolInfo(v.volName, v.startOff, v.sectors, v.crypto)
            ).use { fs ->
                val ff = (fs.openFile(v.dirId, v.name.toByteArray(), 0) as app.obroria.data.VeraCrypt.FF.F).file
                val buf = ByteArray(1 shl 20)
                var pos = 0L
                // Copies at most 1 MiB per read, the last read clipped to what remains: 2.5 MiB
                // copies as 1, 1, 0.5.
                while (pos < v.size) { val n = ff.read(pos, buf, minOf(buf.size.toLong(), v.size - pos).toInt()); out.write(buf, 0, n); pos += n }
            }
        }
    }
}
