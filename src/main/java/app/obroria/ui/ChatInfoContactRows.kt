/*
 * Draws the contact-action rows for one peer: rename, block or unblock, and delete. As a
 * composable lambda it reads orgState on each recomposition. The rename and delete rows only set
 * the caller's nickDlg and delDlg flags. The block row launches blockContact on cardScope, passing
 * the current blocked status and cardError.
 */
package app.obroria.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import app.obroria.R
import app.obroria.data.ContactOrg
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Contact-actions SettingsRow group: nick, block and delete. */
internal class ChatInfoContactRows(
    private val peer: String, private val cardScope: CoroutineScope,
    private val vm: MainViewModel, private val cardCtx: Context,
    private val orgState: State<ContactOrg>,
    private val nickDlg: MutableState<Boolean>,
    private val cardError: MutableState<String>,
    private val delDlg: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        Column {
            // The subtitle is the peer's entry in nicks, or the hint string when the map has no
            // key for peer.
            SettingsRow(Icons.Rounded.Edit, stringResource(R.string.nick_edit),
                orgState.value.nicks[peer] ?: stringResource(R.string.nick_hint)
            ) { nickDlg.value = true }
            // The click lambda captures this value, so the action matches the label on screen: a
            // blocked peer shows the unblock label and passes true to blockContact.
            val isBlocked = orgState.value.blocked.contains(peer)
            SettingsRow(Icons.Rounded.Block, stringResource(
                if (isBlocked) R.string.contact_unblock else R.string.contact_block),
                color = MaterialTheme.colorScheme.error,
            ) { cardScope.launch { blockContact(vm, peer, isBlocked, cardCtx, cardError) } }
            SettingsRow(Icons.Rounded.Delete, stringResource(R.string.contact_delete),
                color = MaterialTheme.colorScheme.error
            ) { delDlg.value = true }
        }
    }
}
