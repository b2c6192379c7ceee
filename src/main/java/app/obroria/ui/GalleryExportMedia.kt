/*
 * Exports one message's media to the given URI through the view model and reports the result in a
 * shared note state.
 */
package app.obroria.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import app.obroria.R
import app.obroria.data.MessageEntity

internal class GalleryExportMedia(
    private val vm: MainViewModel,
    private val entity: MessageEntity,
    private val uri: Uri,
    private val note: MutableState<String?>,
    private val ctx: Context
)
{
    suspend operator fun invoke()
    {
        // runCatching turns any thrown error into a failure, so exactly one of the two checks
        // below applies.
        val result = runCatching { vm.exportMedia(entity, uri) }
        if (result.isSuccess)
        {
            note.value = null
        }
        if (result.exceptionOrNull() != null)
        {
            note.value = ctx.getString(R.string.media_save_failed)
        }
    }
}
