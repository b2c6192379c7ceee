/*
 * Tries to save one message's media to the gallery and falls back to a save-as file picker when
 * that does not happen. An exception sets the shared note to the failure text, while a true result
 * shows a short toast.
 */
package app.obroria.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import app.obroria.R
import app.obroria.data.MessageEntity

internal class GallerySaveFallback(
    private val ctx: Context,
    private val entity: MessageEntity,
    private val vm: MainViewModel,
    private val saveFile: ManagedActivityResultLauncher<String, Uri?>,
    private val note: MutableState<String?>,
    private val exportFor: MutableState<MessageEntity?>
)
{
    suspend operator fun invoke()
    {
        val result = runCatching { vm.saveToGallery(entity) }
        if (result.isFailure)
        {
            note.value = ctx.getString(R.string.media_save_failed)
        } else {
            // false = não salvou na galeria: cair no "salvar como"
            if (result.getOrNull() == true) Toast.makeText(ctx, R.string.media_saved_gallery, Toast.LENGTH_SHORT).show()
            else { exportFor.value = entity; vm.beginExternal(); saveFile.launch(Media.fileName(entity)) }
        }
    }
}
