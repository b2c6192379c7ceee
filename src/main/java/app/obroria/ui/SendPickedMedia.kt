package app.obroria.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

/** Envía el medio elegido con el valor actual de [burnState]; un fallo se muestra como error. */
internal suspend fun sendPickedMedia(
    vm: MainViewModel,
    convId: String,
    uri: Uri,
    caption: String,
    burnState: MutableState<Int>,
    ctx: Context,
    errorState: MutableState<String?>,
) {
    // burnState is read at send time, so a value changed while picking still applies.
    runCatching { vm.sendMedia(convId, uri, caption, burnState.value) }
        .onFailure { errorState.value = ctx.errorText(it) }
}
