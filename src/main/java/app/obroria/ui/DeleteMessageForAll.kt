package app.obroria.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import app.obroria.data.MessageEntity

/**
 * Delete-for-everyone path: hand the entity to the view-model and surface
 * any failure to the chat error slot.
 */
internal suspend fun deleteMessageForAll(
    model: MainViewModel,
    m: MessageEntity,
    context: Context,
    error: MutableState<String?>,
) {
    // Success leaves any earlier error text in place; only a failure writes the slot.
    runCatching { model.deleteForAll(m) }
        .onFailure { e -> error.value = errorText(context, e) }
}
