package app.obroria.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import app.obroria.R
import app.obroria.data.MessageEntity

/**
 * Saves a single message into the vault. Clears the chat error on success
 * and shows a save-failed message otherwise.
 */
internal suspend fun saveMessageToVault(
    model: MainViewModel,
    entity: MessageEntity,
    error: MutableState<String?>,
    context: Context,
) {
    // Any failure from the vault write maps to one fixed message, so the underlying cause is never
    // shown.
    runCatching { model.vaultAddFromMessage(entity) }
        .onSuccess { error.value = null }
        .onFailure { error.value = context.getString(R.string.vault_save_failed) }
}
