/*
 * Works out what a conversation's invite state lets the user do, and draws the matching controls.
 * The two extension checks read kind, dstate and stateBy. InviteGate uses isIncomingInvite to
 * choose one of three panels, while InviteCard is a standalone accept/reject card. Taps leave only
 * through the callback parameters, so the code here never changes the conversation itself.
 */
package app.obroria.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.obroria.R
import app.obroria.data.ConversationEntity

/** A direct chat is writable only once active; other kinds always are. */
fun ConversationEntity.canWrite(): Boolean = kind != "direct" || dstate == "active"

/** An invite awaiting OUR answer (the other side sent it). */
fun ConversationEntity.isIncomingInvite(me: String?): Boolean =
    kind == "direct" && dstate == "pending" && stateBy != me

/** Accept/reject card shown to the invited side. */
@Composable
fun InviteCard(name: String, onAccept: () -> Unit, onReject: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.primaryContainer,
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(name, 40.dp)
                // The invite_wants resource takes the name as a format argument, and InviteGate
                // reuses it so both places word the invite the same way.
                Text(stringResource(R.string.invite_wants, name),
                    modifier = Modifier.padding(start = 12.dp),
                    style = MaterialTheme.typography.titleSmall)
            }
            // spacedBy with Alignment.End packs the buttons against the right edge with 8dp gaps,
            // and because reject is declared first, accept ends up rightmost.
            Row(Modifier.fillMaxWidth().padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            ) {
                OutlinedButton(onReject) { Text(stringResource(R.string.invite_reject)) }
                Button(onAccept) { Text(stringResource(R.string.invite_accept)) }
            }
        }
    }
}

/**
 * Shows an incoming invite to answer, our own pending invite to cancel,
 * or otherwise a way to invite again.
 */
@Composable
fun InviteGate(
    c: ConversationEntity,
    me: String?,
    name: String,
    onAccept: () -> Unit,
    onReject: () -> Unit,
    onInviteAgain: () -> Unit,
    onCancel: () -> Unit,
) {
    Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            when {
                // This check must come before the pending branch, because an incoming invite also
                // has dstate "pending". For example, with dstate "pending", stateBy "bob" and me
                // "alice", this branch is taken; with stateBy "alice", control falls through to
                // the next branch. When me is null, any non-null stateBy counts as incoming.
                c.isIncomingInvite(me) -> {
                    Text(stringResource(R.string.invite_wants, name),
                        style = MaterialTheme.typography.titleSmall)
                    Row(Modifier.fillMaxWidth().padding(top = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                    ) {
                        OutlinedButton(onReject) { Text(stringResource(R.string.invite_reject)) }
                        Button(onAccept) { Text(stringResource(R.string.invite_accept)) }
                    }
                }
                // Reached only when the invite is not incoming, which here means stateBy equals
                // me. This branch does not check kind.
                c.dstate == "pending" -> {
                    Text(stringResource(R.string.invite_waiting, name),
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                    TextButton(onCancel) { Text(stringResource(R.string.invite_cancel)) }
                }
                else -> {
                    // the chat is gone: offer a fresh invite
                    Text(stringResource(R.string.chat_deleted),
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // Any dstate other than "pending" lands in this branch, including null.
                    Button(onInviteAgain, Modifier.padding(top = 8.dp)) {
                        Text(stringResource(R.string.invite_again))
                    }
                }
            }
        }
    }
}
