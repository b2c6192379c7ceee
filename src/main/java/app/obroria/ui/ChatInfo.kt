package app.obroria.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.obroria.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * About one conversation: nickname, block, delete and contact groups of a direct chat; members and
 * leaving of a group; safety number; the chat's gallery and favourites. [onClosed] leaves the chat
 * after it was deleted or left.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatInfoScreen(vm: MainViewModel, convId: String, onBack: () -> Unit, onOpenChat: (String) -> Unit, onClosed: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val conv by vm.conversation(convId).collectAsStateWithLifecycle(null)
    val orgState = vm.contactOrg.collectAsStateWithLifecycle()
    val sub = rememberSaveable(convId) { mutableStateOf("") }
    val nickDlg = remember { mutableStateOf(false) }
    val delDlg = remember { mutableStateOf(false) }
    val groupsDlg = remember { mutableStateOf(false) }
    val leaveDlg = remember { mutableStateOf(false) }
    val safety = remember { mutableStateOf(false) }
    val cardError = remember { mutableStateOf("") }

    when (sub.value) {
        "gallery" -> { GalleryScreen(vm, conv = convId, onClose = { sub.value = "" }); return }
        "favs" -> { FavoritesScreen(vm, conv = convId, onClose = { sub.value = "" }, onOpenChat = onOpenChat); return }
    }

    val c = conv
    val isGroup = c?.kind == "group"
    val peer = c?.let { vm.peerUsername(it) }
    val peerId = c?.let { vm.peerId(it) }
    val title = c?.let { vm.title(it) } ?: ""
    val rows = remember(c, orgState.value) { ChatInfoContactRows(peer ?: "", scope, vm, ctx, orgState, nickDlg, cardError, delDlg) }
    val galleryRows = remember(sub) { ChatInfoGalleryRows(sub) }

    Scaffold(
        containerColor = Color.Transparent,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.chat_info_title)) },
                navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, stringResource(R.string.chat_back)) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface),
            )
        },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState())) {
            Column(Modifier.fillMaxWidth().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Avatar(title, 84.dp)
                Text(title, Modifier.padding(top = 12.dp), style = MaterialTheme.typography.headlineSmall)
                if (peer != null) Text("@$peer", color = MaterialTheme.colorScheme.onSurfaceVariant)
                if (peer != null && peer in orgState.value.blocked) {
                    Text(stringResource(R.string.chat_info_blocked), color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 4.dp))
                }
            }
            if (cardError.value.isNotEmpty()) {
                Text(cardError.value, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error)
            }
            if (c != null && !isGroup && peer != null) {
                rows()
                if (peerId != null) SettingsRow(Icons.Rounded.VerifiedUser, stringResource(R.string.safety_title)) { safety.value = true }
                SettingsRow(Icons.Rounded.Folder, stringResource(R.string.cg_title)) { groupsDlg.value = true }
            }
            galleryRows()
            if (c != null && isGroup) {
                Text(stringResource(R.string.chat_info_members), Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp),
                    style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
                vm.repo.members(c).forEach { mem ->
                    SettingsRow(Icons.Rounded.Person, mem.name.ifBlank { mem.username }, "@" + mem.username)
                }
                SettingsRow(Icons.AutoMirrored.Rounded.Logout, stringResource(R.string.chat_leave), color = MaterialTheme.colorScheme.error) { leaveDlg.value = true }
            }
        }
    }

    if (nickDlg.value && peer != null) {
        NicknameDialog(stringResource(R.string.nick_edit), orgState.value.nicks[peer].orEmpty(), "@$peer", { nickDlg.value = false }) {
            vm.setContactNick(peer, it.trim()); nickDlg.value = false
        }
    }
    if (groupsDlg.value) ContactGroupsDialog(vm, convId) { groupsDlg.value = false }
    if (safety.value && peerId != null) SafetyDialog(vm, peerId, title) { safety.value = false; vm.refresh() }
    if (delDlg.value) {
        ObroriaDialog(
            onDismiss = { delDlg.value = false },
            title = { Text(stringResource(R.string.contact_delete)) },
            confirm = { TextButton({
                delDlg.value = false
                scope.launch { runCatching { deleteConversationAndBack(vm, convId, onClosed) }.onFailure { cardError.value = errorText(ctx, it) } }
            }) { Text(stringResource(R.string.delete), color = MaterialTheme.colorScheme.error) } },
            dismiss = { TextButton({ delDlg.value = false }) { Text(stringResource(R.string.dl_cancel)) } },
        ) { Text(stringResource(R.string.chat_info_delete_explain, title)) }
    }
    if (leaveDlg.value) LeaveGroupDialog(vm, convId, scope, { leaveDlg.value = false }, onLeft = onClosed) { cardError.value = it }
}

/** Confirms leaving a group; [onLeft] runs once the server took it, a failure's text goes to [onError]. */
@Composable
internal fun LeaveGroupDialog(vm: MainViewModel, convId: String, scope: CoroutineScope, onDismiss: () -> Unit, onLeft: () -> Unit, onError: (String) -> Unit) {
    val ctx = LocalContext.current
    ObroriaDialog(
        onDismiss = onDismiss,
        title = { Text(stringResource(R.string.chat_leave_title)) },
        confirm = { TextButton({
            onDismiss()
            // the caller's scope: this dialog's own would end with it
            scope.launch { runCatching { vm.leave(convId) }.onSuccess { onLeft() }.onFailure { onError(errorText(ctx, it)) } }
        }) { Text(stringResource(R.string.chat_leave), color = MaterialTheme.colorScheme.error) } },
        dismiss = { TextButton(onDismiss) { Text(stringResource(R.string.dl_cancel)) } },
    ) { Text(stringResource(R.string.chat_leave_explain)) }
}
