/*
 * Renders one conversation in Jetpack Compose from view-model flows: the conversation row, its
 * messages, identity alerts and media progress. Almost all UI state lives in remembered
 * MutableState holders inside ChatScreen. Those holders are passed by reference to helper
 * composables and action builders, so the helpers read and write the same values the screen draws.
 * The bottom bar picks the first matching panel in order: nothing while the conversation is
 * unknown, an invite gate while a direct chat cannot be written, the voice panel while recording,
 * otherwise the text composer. Sends, deletes and exports run as coroutines in the screen's scope,
 * and most failures end up in one shared error banner. Dialogs and sheets are drawn after the
 * Scaffold whenever their holder is non-null or true.
 */
package app.obroria.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ContactPage
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.obroria.R
import app.obroria.data.MessageEntity
import app.obroria.media.VoiceRecorder
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Burn-after-read choices in seconds; 0 is off. */
private val BurnChoices = listOf(0, 30, 300, 3600, 86_400)

/**
 * One conversation: messages, composer (text, reply, burn timer, attachments, voice notes,
 * contact cards), selection actions, the invite gate of a pending direct chat, calls and safety.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun ChatScreen(vm: MainViewModel, convId: String, onBack: () -> Unit, onInfo: () -> Unit, onOpenChat: (String) -> Unit) {
    // The context is used for string resources, the microphone permission check, and the
    // application context given to the recorder.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The conversation starts as null until the flow emits. While c is null, no bottom panel is
    // shown and no bubbles are drawn.
    val conv by vm.conversation(convId).collectAsStateWithLifecycle(null)
    val msgs by vm.messages(convId).collectAsStateWithLifecycle(emptyList())
    val alerts by vm.identityAlerts.collectAsStateWithLifecycle()
    // This is kept as a State object rather than unwrapped with by, and is passed to BubbleContent
    // as is.
    val progress = vm.mediaProgress.collectAsStateWithLifecycle()
    val startCall = rememberCallStarter(vm)

    // This is saveable and keyed by convId, so the draft survives recreation but starts empty when
    // the screen switches to another conversation.
    var text by rememberSaveable(convId) { mutableStateOf("") }
    // This uses plain remember keyed by convId, so a pending reply is dropped on a conversation
    // switch and is also lost on recreation, unlike the draft text.
    val replyTo = remember(convId) { mutableStateOf<MessageEntity?>(null) }
    // Holds seconds taken from BurnChoices. It is passed as the MutableState itself to the send
    // helpers, which read the current timer when they run.
    val burnState = rememberSaveable(convId) { mutableStateOf(0) }
    val hidden = remember { mutableStateOf(false) }
    val menu = remember { mutableStateOf(false) }
    val confirmLeave = remember { mutableStateOf(false) }
    val safetyFor = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Holds message keys (MessageEntity.key), not server ids. Any non-empty content switches the
    // top bar into selection mode.
    val selected = remember(convId) { mutableStateListOf<String>() }
    val viewerFor = remember { mutableStateOf<MessageEntity?>(null) }
    val forwardFor = remember { mutableStateOf<List<MessageEntity>?>(null) }
    val actionsFor = remember { mutableStateOf<MessageEntity?>(null) }
    val confirmDeleteSel = remember { mutableStateOf(false) }
    val highlightKey = remember { mutableStateOf<String?>(null) }
    val exportFor = remember { mutableStateOf<MessageEntity?>(null) }
    var attachMenu by remember { mutableStateOf(false) }
    var burnMenu by remember { mutableStateOf(false) }
    var pickContact by remember { mutableStateOf(false) }

    // open: unread cleared; leave: ConversationCloser
    DisposableEffect(convId) {
        // When convId changes, the old effect's closer is disposed before this runs for the new
        // id, so each conversation is opened and closed in pairs.
        vm.openConversation(convId)
        ConversationCloser(vm)
    }
    // a conversation that existed and is gone (deleted, left) closes the screen
    LaunchedEffect(convId) {
        // seen stays false until a non-null row arrives, so a null that comes before the row is
        // first seen does not close the screen. Only a null after a non-null calls onBack.
        var seen = false
        vm.conversation(convId).collect { c -> if (c != null) seen = true else if (seen) onBack() }
    }

    // The recorder is created once per screen instance from the application context rather than
    // the activity context.
    val recorder = remember { VoiceRecorder(ctx.applicationContext) }
    DisposableEffect(recorder) { ChatScreenRecorderDisposer(recorder) }
    var recording by remember { mutableStateOf(false) }
    var recPaused by remember { mutableStateOf(false) }
    var recMs by remember { mutableIntStateOf(0) }
    val levels = remember { mutableStateListOf<Float>() }
    // This restarts whenever recording flips. It clears the waveform, then polls the recorder
    // every 100 ms while recording stays true.
    LaunchedEffect(recording) {
        levels.clear()
        while (recording) {
            recMs = recorder.elapsedMs()
            // Amplitude is scaled by the 16-bit maximum and clamped, so 16384 becomes about 0.5.
            // Samples are added only while not paused, and the list keeps the last 60, about six
            // seconds at one sample per 100 ms.
            if (!recorder.isPaused) { levels += (recorder.level() / 32767f).coerceIn(0f, 1f); if (levels.size > 60) levels.removeAt(0) }
            // Reaching MAX_MS only ends polling. recording stays true, so the panel stays open
            // with recMs frozen until the user sends or cancels.
            if (recMs >= VoiceRecorder.MAX_MS) break
            delay(100)
        }
    }
    fun startRecording() {
        // The panel appears only if recorder.start() reports success. recPaused is reset so a new
        // recording never starts in the paused state.
        if (recorder.start()) { recording = true; recPaused = false } else error.value = ctx.getString(R.string.chat_record_failed)
    }
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) startRecording() else error.value = ctx.getString(R.string.chat_mic_denied)
    }
    // GetContent passes null when the picker is cancelled. The trimmed draft goes along as
    // caption, and the draft is cleared only after the send helper returns, whatever it reported.
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { sendPickedMedia(vm, convId, uri, text.trim(), burnState, ctx, error); text = "" }
    }
    // exportFor names the message waiting for a destination. It is cleared before the null check,
    // so a cancelled picker leaves no stale export behind.
    val saveFile = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        val m = exportFor.value
        exportFor.value = null
        if (uri != null && m != null) scope.launch { exportMediaToUri(vm, m, uri, error, ctx) }
    }
    // This is remembered on vm and saveFile. saveMediaOrExport receives the saveFile launcher and
    // the exportFor holder, the two pieces the export path above reads.
    val saveMedia: (MessageEntity) -> Unit = remember(vm, saveFile) { { m -> scope.launch { saveMediaOrExport(ctx, m, vm, saveFile, error, exportFor) } } }

    // A local copy of the delegated property, so the null checks below can smart-cast it.
    val c = conv
    val isGroup = c?.kind == "group"
    val peer = c?.let { vm.peerUsername(it) }
    // This falls back to an empty id when there is no conversation, and the identity banner is
    // skipped in that case.
    val peerId = c?.let { vm.peerId(it) } ?: ""
    val title = c?.let { vm.title(it) } ?: ""
    // Reply references are looked up by serverId, or by local key when there is none. A reply
    // pointing at "s1" finds the message whose serverId is "s1". The map is rebuilt only when the
    // message list changes.
    val byKey = remember(msgs) { msgs.associateBy { it.serverId ?: it.key } }
    val selecting = selected.isNotEmpty()

    val listState = rememberLazyListState()
    // This runs whenever the count changes, including when messages are removed, and jumps to the
    // newest item at the bottom.
    LaunchedEffect(msgs.size) { if (msgs.isNotEmpty()) listState.animateScrollToItem(msgs.size - 1) }

    Scaffold(
        containerColor = Color.Transparent,
        topBar = {
            if (selecting) {
                // Kept in list order, not in the order the messages were tapped.
                val chosen = msgs.filter { it.key in selected }
                // This is non-null only when exactly one message is selected, which is what
                // single-message actions receive.
                val one = chosen.singleOrNull()
                TopAppBar(
                    title = { Text(selected.size.toString()) },
                    navigationIcon = { IconButton({ selected.clear() }) { Icon(Icons.Rounded.Close, stringResource(R.string.dl_cancel)) } },
                    actions = {
                        ChatActionPillContent(one, chosen.filter { vm.canKeep(it) }, selected, replyTo, forwardFor, actionsFor, confirmDeleteSel)
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface),
                )
            } else {
                TopAppBar(
                    title = {
                        Row(Modifier.clickable(onClick = onInfo), verticalAlignment = Alignment.CenterVertically) {
                            Avatar(title, 34.dp)
                            Text(title, Modifier.padding(start = 10.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    },
                    navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, stringResource(R.string.chat_back)) } },
                    actions = {
                        ChatScreenTopBarActions(isGroup, peer, startCall, convId, hidden, menu, peerId, scope, vm, ctx, confirmLeave, safetyFor, error)
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface),
                )
            }
        },
        bottomBar = {
            Column(Modifier.navigationBarsPadding().imePadding()) {
                // The banner holds one message at a time. A newer error replaces the older one,
                // and a tap clears it.
                error.value?.let {
                    Surface(color = MaterialTheme.colorScheme.errorContainer, modifier = Modifier.fillMaxWidth().clickable { error.value = null }) {
                        Text(it, Modifier.padding(10.dp), color = MaterialTheme.colorScheme.onErrorContainer)
                    }
                }
                when {
                    c == null -> {}
                    // A direct chat that cannot be written is gated before the recording check, so
                    // the composer and voice panel never show for it.
                    c.kind == "direct" && !c.canWrite() -> {
                        // Reject and cancel both send a negative answer. Failures land in the
                        // banner.
                        fun respond(accept: Boolean) {
                            scope.launch { runCatching { vm.respondInvite(convId, accept) }.onFailure { error.value = errorText(ctx, it) } }
                        }
                        InviteGate(
                            c, vm.myId, title,
                            onAccept = { respond(true) },
                            onReject = { respond(false) },
                            onInviteAgain = {
                                val u = peer ?: c.peerUsername
                                if (u != null) scope.launch {
                                    // openDirect yields a conversation id. The screen navigates
                                    // only when that id differs from the one already open.
                                    runCatching { vm.openDirect(u) }.onSuccess { if (it != convId) onOpenChat(it) }.onFailure { error.value = errorText(ctx, it) }
                                }
                            },
                            onCancel = { respond(false) },
                        )
                    }
                    recording -> VoicePanel(
                        recMs, levels.toList(), recPaused,
                        onCancel = { recorder.cancel(); recording = false },
                        onToggle = { if (recorder.isPaused) recorder.resume() else recorder.pause(); recPaused = recorder.isPaused },
                        onSend = {
                            val r = recorder.stop()
                            recording = false
                            if (r == null) error.value = ctx.getString(R.string.chat_record_short)
                            else scope.launch { sendRecording(vm, convId, r, burnState, ctx, error) }
                        },
                    )
                    else -> Composer(
                        text = text, onText = { text = it },
                        replyTo = replyTo.value, replyAuthor = replyTo.value?.let { if (it.mine) stringResource(R.string.reply_you) else vm.memberName(c, it.senderId) },
                        onCancelReply = { replyTo.value = null },
                        burn = burnState.value,
                        burnMenu = burnMenu, onBurnMenu = { burnMenu = it }, onBurn = { burnState.value = it; burnMenu = false },
                        attachMenu = attachMenu, onAttachMenu = { attachMenu = it },
                        onPickFile = { attachMenu = false; vm.beginExternal(); pickFile.launch("*/*") },
                        onPickContact = { attachMenu = false; pickContact = true },
                        onMic = {
                            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) startRecording()
                            else { vm.beginExternal(); micPermission.launch(Manifest.permission.RECORD_AUDIO) }
                        },
                        onSend = {
                            val t = text.trim()
                            if (t.isNotEmpty()) {
                                // The reply id is captured before the reply state is cleared.
                                // Swipe-to-reply needs a serverId, so a chosen target normally has
                                // one.
                                val rid = replyTo.value?.serverId
                                // The input is emptied before sending. If the send fails, the
                                // draft is not restored and only the banner reports it.
                                text = ""; replyTo.value = null
                                scope.launch { runCatching { sendChatMessage(vm, convId, t, burnState, rid) }.onFailure { error.value = errorText(ctx, it) } }
                            }
                        },
                    )
                }
            }
        },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            // Shown only when the peer appears among the identity alerts. A tap opens the safety
            // dialog for that peer.
            if (peerId.isNotEmpty() && peerId in alerts) IdentityBanner(title) { safetyFor.value = peerId }
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState) {
                items(msgs, key = { it.key }) { m ->
                    val sel = m.key in selected
                    // Null when the quoted message is not in the loaded list.
                    val q = m.replyTo?.let { byKey[it] }
                    // Replies are offered only outside selection mode, for delivered, undeleted
                    // messages that have a server id, in a conversation you can write to.
                    val canReply = !selecting && !m.deleted && m.dstate == "ok" && m.serverId != null && c?.canWrite() == true
                    SwipeToReplyRow(enabled = canReply, onReply = ReplyToMessageAction(m, replyTo)) {
                        Box(
                            Modifier.fillMaxWidth().combinedClickable(
                                onClick = MessageTapAction(selecting, sel, selected, m, scope, vm, viewerFor),
                                onLongClick = SelectMessageOnLongPress(sel, selected, m),
                            ),
                        ) {
                            // BubbleContent returns a composable lambda, which is invoked at once
                            // with the trailing parentheses.
                            if (c != null) BubbleContent(
                                sel, m, highlightKey, vm, isGroup, c, q, selecting, scope, saveMedia,
                                onOpenChat, ctx, hidden, progress, selected, viewerFor, error,
                            )()
                        }
                    }
                }
            }
        }
    }

    viewerFor.value?.let { m ->
        MediaViewer(
            vm, m, onDismiss = { viewerFor.value = null },
            onShare = { scope.launch { runCatching { vm.shareMedia(m) }.onFailure { error.value = errorText(ctx, it) } } },
            onSave = { saveMedia(m) },
            onVault = { scope.launch { saveMessageToVault(vm, m, error, ctx); if (error.value == null) error.value = ctx.getString(R.string.chat_saved_vault) } },
        )
    }
    // The sheet reports its own failures by setting the banner text directly.
    forwardFor.value?.let { ms -> ForwardSheet(vm, ms, onDismiss = { forwardFor.value = null }, onError = { error.value = it }) }
    if (pickContact) ContactPickerSheet(vm, onDismiss = { pickContact = false }) { u, n ->
        pickContact = false
        // The picker closes first, then the card with the chosen username and name is sent.
        scope.launch { sendContactCard(vm, convId, u, n, ctx, error) }
    }
    safetyFor.value?.let { pid ->
        SafetyDialog(vm, pid, title) { safetyFor.value = null; vm.refresh() }
    }
    actionsFor.value?.let { m -> MessageActionsDialog(vm, m, onDismiss = { actionsFor.value = null },
        onSave = { saveMedia(m) },
        onShare = { scope.launch { runCatching { vm.shareMedia(m) } } },
        onVault = { scope.launch { saveMessageToVault(vm, m, error, ctx) } },
        onFav = { scope.launch { runCatching { vm.toggleFav(m) } } },
        onDeleteAll = { scope.launch { deleteMessageForAll(vm, m, ctx, error) } },
        onDeleteLocal = { scope.launch { runCatching { deleteLocally(vm, listOf(m)) }.onFailure { error.value = errorText(ctx, it) } } },
    ) }
    if (confirmDeleteSel.value) {
        val chosen = msgs.filter { it.key in selected }
        // "Delete for everyone" is offered only if every chosen message is yours, has a server id
        // and is not already deleted. For example, if three are selected and one is another
        // member's, only "delete for me" appears. An empty selection also gives false.
        val forAll = chosen.isNotEmpty() && chosen.all { it.mine && it.serverId != null && !it.deleted }
        ObroriaDialog(
            onDismiss = { confirmDeleteSel.value = false },
            title = { Text(stringResource(R.string.chat_delete_title, chosen.size)) },
            confirm = {
                Column(horizontalAlignment = Alignment.End) {
                    if (forAll) TextButton({
                        // The selection is cleared before the coroutine starts, and the captured
                        // chosen list is what gets deleted.
                        confirmDeleteSel.value = false; selected.clear()
                        scope.launch { deleteAllForEveryone(vm, chosen, ctx, error) }
                    }) { Text(stringResource(R.string.chat_delete_everyone), color = MaterialTheme.colorScheme.error) }
                    TextButton({
                        confirmDeleteSel.value = false; selected.clear()
                        scope.launch { runCatching { deleteLocally(vm, chosen) }.onFailure { error.value = errorText(ctx, it) } }
                    }) { Text(stringResource(R.string.chat_delete_me), color = MaterialTheme.colorScheme.error) }
                    // Cancel closes the dialog but keeps the selection.
                    TextButton({ confirmDeleteSel.value = false }) { Text(stringResource(R.string.dl_cancel)) }
                }
            },
        ) { Text(stringResource(if (forAll) R.string.chat_delete_explain else R.string.chat_delete_explain_local)) }
    }
    // A successful leave goes back through onBack, and a failure message goes to the banner.
    if (confirmLeave.value) LeaveGroupDialog(vm, convId, scope, { confirmLeave.value = false }, onLeft = onBack) { error.value = it }
}

/**
 * A stateless composer: every value and menu flag comes from the caller, which owns the draft,
 * reply and burn state.
 */
@Composable
private fun Composer(
    text: String, onText: (String) -> Unit,
    replyTo: MessageEntity?, replyAuthor: String?, onCancelReply: () -> Unit,
    burn: Int, burnMenu: Boolean, onBurnMenu: (Boolean) -> Unit, onBurn: (Int) -> Unit,
    attachMenu: Boolean, onAttachMenu: (Boolean) -> Unit, onPickFile: () -> Unit, onPickContact: () -> Unit,
    onMic: () -> Unit, onSend: () -> Unit,
) {
    Surface(color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp)) {
            // The reply preview shows only while a reply target is set. The author falls back to
            // empty text when no name was resolved.
            if (replyTo != null) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(stringResource(R.string.chat_replying_to, replyAuthor.orEmpty()), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
                        Text(quoteText(replyTo), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                    }
                    IconButton(onCancelReply) { Icon(Icons.Rounded.Close, stringResource(R.string.chat_cancel_reply)) }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box {
                    IconButton({ onAttachMenu(true) }) { Icon(Icons.Rounded.AttachFile, stringResource(R.string.chat_attach)) }
                    DropdownMenu(attachMenu, { onAttachMenu(false) }) {
                        DropdownMenuItem(text = { Text(stringResource(R.string.chat_attach_file)) }, leadingIcon = { Icon(Icons.Rounded.Image, null) }, onClick = onPickFile)
                        DropdownMenuItem(text = { Text(stringResource(R.string.chat_attach_contact)) }, leadingIcon = { Icon(Icons.Rounded.ContactPage, null) }, onClick = onPickContact)
                    }
                }
                Box {
                    IconButton({ onBurnMenu(true) }) {
                        // The timer icon is tinted with the primary colour whenever a nonzero burn
                        // time is active.
                        Icon(Icons.Rounded.Timer, stringResource(R.string.chat_burn), tint = if (burn > 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    DropdownMenu(burnMenu, { onBurnMenu(false) }) {
                        // Every choice is listed, with a check after the active one; with burn at
                        // 300, only the 300-second entry is checked. Picking one also closes the
                        // menu.
                        BurnChoices.forEach { s ->
                            DropdownMenuItem(text = { Text(burnLabel(s) + if (s == burn) " ✓" else "") }, onClick = { onBurn(s) })
                        }
                    }
                }
                OutlinedTextField(
                    text, onText,
                    placeholder = { Text(stringResource(R.string.chat_message_hint)) },
                    modifier = Modifier.weight(1f).testTag("chat_input"),
                    shape = RoundedCornerShape(24.dp), maxLines = 5,
                )
                // Whitespace-only text counts as blank, so "  " shows the mic button instead of
                // send.
                if (text.isBlank()) IconButton(onMic) { Icon(Icons.Rounded.Mic, stringResource(R.string.chat_record)) }
                else IconButton(onSend) { Icon(Icons.AutoMirrored.Rounded.Send, stringResource(R.string.chat_send), tint = MaterialTheme.colorScheme.primary) }
            }
        }
    }
}

/** The "More" actions of one message. */
@Composable
private fun MessageActionsDialog(
    vm: MainViewModel, m: MessageEntity, onDismiss: () -> Unit,
    onSave: () -> Unit, onShare: () -> Unit, onVault: () -> Unit, onFav: () -> Unit,
    onDeleteAll: () -> Unit, onDeleteLocal: () -> Unit,
) {
    // Wraps each action so the dialog is dismissed first, before the action runs.
    fun run(f: () -> Unit): () -> Unit = { onDismiss(); f() }
    val keep = vm.canKeep(m)
    // Media counts only when the message has a media reference and the view model reports the
    // media as present.
    val media = m.media != null && vm.hasMedia(m)
    ObroriaDialog(
        onDismiss = onDismiss,
        title = { Text(stringResource(R.string.sel_more)) },
        confirm = { TextButton(onDismiss) { Text(stringResource(R.string.dl_close)) } },
    ) {
        Column {
            // Save and share need both a keepable message and media that is present.
            if (keep && media) {
                TextButton(run(onSave)) { Text(stringResource(R.string.chat_save)) }
                TextButton(run(onShare)) { Text(stringResource(R.string.chat_share)) }
            }
            // The vault is offered for keepable messages with media or a non-blank body.
            if (keep && (media || m.body?.isNotBlank() == true)) TextButton(run(onVault)) { Text(stringResource(R.string.chat_to_vault)) }
            if (keep) TextButton(run(onFav)) { Text(stringResource(if (m.fav) R.string.chat_unstar else R.string.chat_star)) }
            // This uses the same rule as the selection delete: your own, sent, undeleted messages
            // only.
            if (m.mine && m.serverId != null && !m.deleted) TextButton(run(onDeleteAll)) { Text(stringResource(R.string.chat_delete_everyone), color = MaterialTheme.colorScheme.error) }
            // Delete for me is always offered, whatever the message state.
            TextButton(run(onDeleteLocal)) { Text(stringResource(R.string.chat_delete_me), color = MaterialTheme.colorScheme.error) }
        }
    }
}
