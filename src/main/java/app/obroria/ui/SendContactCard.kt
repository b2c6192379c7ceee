package app.obroria.ui

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Forwards a contact card to [convId]. Any failure surfaces via the
 * caller's `error` state.
 */
internal suspend fun sendContactCard(
    model: MainViewModel,
    convId: String,
    u: String,
    n: String,
    context: Context,
    error: MutableState<String?>,
) {
    // The error slot is only written on failure, never cleared on success.
    runCatching { model.sendContact(convId, u, n) }
        .onFailure { e -> error.value = errorText(context, e) }
}
