/*
 * Compose dialogs for sorting contacts into named groups and for editing a nickname. Group
 * membership is read from vm.contactOrg, and every checkbox or row tap calls vm.setGroupMember, so
 * the ticks change only when that flow emits again. rememberPeople turns the writable conversation
 * list into (id, name, username) triples that feed GroupMembersDialog. NicknameDialog keeps its
 * own text state and hands the result to the caller through onSave.
 */
package app.obroria.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.obroria.R
import app.obroria.data.ContactGroup
import app.obroria.data.ContactOrg
import app.obroria.data.ConversationEntity

/** Lista de pessoas (não-grupos) que têm username — membros possíveis dos grupos. */
@Composable
fun rememberPeople(vm: MainViewModel): List<Triple<String, String, String>> { // (id, nome, username)
    val convs by vm.writableList.collectAsStateWithLifecycle()
    // Non-group conversations whose peerUsername is null are dropped by mapNotNull. The rest are
    // sorted by lowercased title, so "bruno" comes before "Carla".
    return convs.filter { it.kind != "group" }
        .mapNotNull { c -> vm.peerUsername(c)?.let { Triple(c.id, vm.title(c), it) } }
        .sortedBy { it.second.lowercase() }
}

/** Diálogo: em quais grupos esta conversa está; cria grupos. */
@Composable
fun ContactGroupsDialog(vm: MainViewModel, convId: String, onDismiss: () -> Unit) {
    val org by vm.contactOrg.collectAsStateWithLifecycle()
    // Holds the name for a new group. Typed input is cut to 40 characters, and the field is
    // cleared after a group is created.
    var name by remember { mutableStateOf("") }
    ObroriaDialog(
        onDismiss = onDismiss,
        confirm = { TextButton(onDismiss) { Text(stringResource(R.string.dl_close)) } },
        title = { Text(stringResource(R.string.cg_title)) },
    ) {
        // The 380 dp height cap with scrolling keeps the new-group field reachable when there are
        // many groups.
        Column(Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            if (org.groups.isEmpty())
                Text(stringResource(R.string.cg_none), color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(bottom = 8.dp))
            org.groups.forEach { g ->
                val on = convId in g.members
                // The row tap sends the negation of the membership read at this composition, while
                // the checkbox sends the value it reports. Both go through setGroupMember with
                // this conversation's id.
                Row(Modifier.fillMaxWidth().clickable { vm.setGroupMember(g.id, convId, !on) }, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = on, onCheckedChange = { vm.setGroupMember(g.id, convId, it) })
                    Text(g.name, style = MaterialTheme.typography.bodyLarge, maxLines = 1)
                }
            }
            Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(name, { name = it.take(40) }, Modifier.weight(1f), label = { Text(stringResource(R.string.cg_new_hint)) }, singleLine = true)
                // Blank or whitespace-only names are ignored. A new group starts with this
                // conversation as its only member.
                IconButton(onClick = { if (name.isNotBlank()) { vm.createContactGroup(name, setOf(convId)); name = "" } }) { Icon(Icons.Default.Add, null) }
            }
        }
    }
}

/** Diálogo: membros de um grupo (toca para adicionar/remover), por username. */
@Composable
fun GroupMembersDialog(vm: MainViewModel, groupId: String, onDismiss: () -> Unit) {
    val org by vm.contactOrg.collectAsStateWithLifecycle()
    val people = rememberPeople(vm)
    // group is null when groupId is not in org.groups. Then the title is empty and every row shows
    // unchecked, but taps still call setGroupMember with groupId.
    val group = org.groups.firstOrNull { it.id == groupId }
    ObroriaDialog(
        onDismiss = onDismiss,
        confirm = { TextButton(onDismiss) { Text(stringResource(R.string.dl_close)) } },
        title = { Text(group?.name ?: "") },
    ) {
        Column(Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState())) {
            if (people.isEmpty())
                Text(stringResource(R.string.users_empty), color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Only people from rememberPeople are listed, so a member id with no matching
            // non-group conversation and username is not shown here.
            people.forEach { (id, nm, user) ->
                val on = group?.members?.contains(id) == true
                Row(Modifier.fillMaxWidth().clickable { vm.setGroupMember(groupId, id, !on) }.padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = on, onCheckedChange = { vm.setGroupMember(groupId, id, it) })
                    Avatar(nm, 36.dp)
                    Column(Modifier.padding(start = 10.dp)) {
                        Text(nm, style = MaterialTheme.typography.bodyLarge, maxLines = 1)
                        // The username is shown with an "@" prefix under the display name.
                        Text("@$user", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}

/** Diálogo de apelido. */
@Composable
fun NicknameDialog(title: String, initial: String, note: String?, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    // remember has no key, so initial is read only on first composition. A later change to initial
    // does not reset text.
    var text by remember { mutableStateOf(initial) }
    ObroriaDialog(
        onDismiss = onDismiss,
        confirm = { TextButton({ onSave(text) }) { Text(stringResource(R.string.nick_save)) } },
        dismiss = { TextButton(onDismiss) { Text(stringResource(R.string.dl_cancel)) } },
        title = { Text(title) },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Input is capped at 40 characters, the same limit as group names. onSave receives the
            // text exactly as typed, without trimming.
            OutlinedTextField(text, { text = it.take(40) }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.nick_label)) }, singleLine = true)
            // The note line appears only when note is non-null.
            note?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}
