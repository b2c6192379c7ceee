/*
 * Adds one message's content to the vault through the view model. Success clears the shared note,
 * and any thrown error sets it to the vault-failure text.
 */
package app.obroria.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import app.obroria.R
import app.obroria.data.MessageEntity

internal class GalleryVaultAdd(
    private val vm: MainViewModel,
    private val entity: MessageEntity,
    private val note: MutableState<String?>,
    private val ctx: Context
)
{
    suspend operator fun invoke()
    {
        val result = runCatching { vm.vaultAddFromMessage(entity) }
        if (result.isSuccess)
        {
            note.value = null
        }
        if (result.exceptionOrNull() != null)
        {
            note.value = ctx.getString(R.string.vault_save_failed)
        }
    }
}
