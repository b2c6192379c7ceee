package app.obroria.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import app.obroria.R
import app.obroria.data.MessageEntity

/**
 * Guardar un medio: primero intenta guardarlo en la galería; si no se pudo
 * guardar allí, lo exporta por [saveFile]. Cualquier fallo deja un mensaje
 * de error.
 */
internal suspend fun saveMediaOrExport(
    ctx: Context,
    m: MessageEntity,
    vm: MainViewModel,
    saveFile: ManagedActivityResultLauncher<String, Uri?>,
    errorState: MutableState<String?>,
    exportFor: MutableState<MessageEntity?>,
) {
    val saved = runCatching { vm.saveToGallery(m) }
    when {
        // A thrown exception only shows the error and skips the file-export fallback.
        saved.isFailure -> errorState.value = ctx.getString(R.string.media_save_failed)
        // Only an explicit true counts as saved; false or null falls through to exporting via the
        // file picker.
        saved.getOrNull() == true ->
            Toast.makeText(ctx, R.string.media_saved_gallery, Toast.LENGTH_SHORT).show()
        else -> {
            // Set before the picker opens, so the pending message is already recorded when a uri
            // comes back.
            exportFor.value = m
            vm.beginExternal()
            saveFile.launch(Media.fileName(m))
        }
    }
}
