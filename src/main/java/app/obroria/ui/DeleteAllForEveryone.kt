package app.obroria.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import app.obroria.data.MessageEntity

/** Deletes each message for everyone; a failure on one does not stop the rest. */
internal suspend fun deleteAllForEveryone(
    model: MainViewModel,
    mine: List<MessageEntity>,
    context: Context,
    error: MutableState<String?>,
) {
    // Each failure overwrites the same slot, so only the last failure's text stays visible.
    mine.forEach { m ->
        runCatching { model.deleteForAll(m) }
            .onFailure { e -> error.value = errorText(context, e) }
    }
}
