package app.obroria.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import app.obroria.R
import app.obroria.data.MessageEntity

/** Exporta el medio al uri elegido; si falla, deja un mensaje de error. */
internal suspend fun exportMediaToUri(
    vm: MainViewModel,
    m: MessageEntity,
    uri: Uri,
    errorState: MutableState<String?>,
    ctx: Context,
) {
    // A successful export clears any earlier error; any exception shows the generic save-failed
    // text instead of its own message.
    runCatching { vm.exportMedia(m, uri) }.onSuccess { errorState.value = null }
        .onFailure { errorState.value = ctx.getString(R.string.media_save_failed) }
}
