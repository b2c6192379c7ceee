/*
 * A view model that gives the screens one object over the repository held by ObroriaApp. Most
 * members pass straight through to that repository, its call controller or ThemeState, so the
 * shared state lives there and not here. A few members add their own logic: a list of writable
 * conversations kept eagerly, lookup of a sender's display name, the password steps of setup,
 * applying the saved theme when the view model is created, and sending a downloaded attachment's
 * plain file to another app through the share sheet.
 */
package app.obroria.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import app.obroria.ObroriaApp
import app.obroria.vaultImage
import app.obroria.vaultSaveNote
import app.obroria.data.ApiException
import app.obroria.data.ConversationEntity
import app.obroria.data.MessageEntity
import app.obroria.data.VaultEntity
import androidx.lifecycle.viewModelScope
import app.obroria.data.appJson
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast requires the process Application to be ObroriaApp. Any other Application subclass
     * makes constructing this ViewModel throw ClassCastException.
     */
    val repo = (app as ObroriaApp).repo
    /**
     * Plain vals like this one read the repository once, when the view model is built, so each
     * keeps that first object. Members declared with get(), such as myId, failedUnlocks and the
     * call properties, read the repository again on every access.
     */
    val auth = repo.auth
    val conn = repo.conn
    val notice = repo.notice
    val conversations = repo.conversationsAll
    val contactOrg = repo.contactOrg
    val missedCalls = repo.missedCalls
    val myNick = repo.myNick
    val chatList = repo.conversations
    // apenas conversas em que é possível escrever
    val writableList = repo.conversations.map { it.filter { c -> c.canWrite() } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val identityAlerts = repo.identityAlerts
    val setup = repo.setup
    val mediaProgress = repo.mediaProgress
    fun markCallsSeen() = repo.markCallsSeen()
    fun toggleFavorite(convId: String) = repo.toggleFavorite(convId)
    fun setContactNick(username: String, nick: String) = repo.setContactNick(username, nick)
    fun setMyNick(nick: String) = repo.setMyNick(nick)
    fun createContactGroup(name: String, members: Set<String> = emptySet()) = repo.createContactGroup(name, members)
    fun deleteContactGroup(id: String) = repo.deleteContactGroup(id)
    fun setGroupMember(groupId: String, convId: String, on: Boolean) = repo.setGroupMember(groupId, convId, on)
    fun conversation(id: String) = repo.conversation(id)
    fun messages(id: String) = repo.messages(id)
    val favorites = repo.favorites
    val vaultItems = repo.vaultItems
    val gallery = repo.gallery
    val statRows = repo.statRows
    suspend fun sendContact(conv: String, username: String, name: String) = repo.sendContact(conv, username, name)
    fun cardOf(m: MessageEntity) = repo.cardOfMessage(m)
    fun canKeep(m: MessageEntity) = repo.canKeep(m)
    suspend fun toggleFav(m: MessageEntity) = repo.toggleFav(m)
    suspend fun verifyPasswordLocal(p: String) = repo.verifyPasswordLocal(p)
    suspend fun verifyVaultPassword(p: String) = repo.verifyVaultPassword(p)
    suspend fun changeVaultPassword(current: String, newPassword: String) =
        repo.changeVaultPassword(current, newPassword)
    suspend fun clearCache(): Long = repo.clearCache()
    fun title(c: ConversationEntity) = repo.title(c)
    suspend fun vaultToTemp(v: VaultEntity, suffix: String = ".mp4") = repo.vaultToTemp(v, suffix)
    fun vaultSend(v: VaultEntity, targets: List<String>) = repo.vaultSend(v, targets)
    suspend fun vaultAddFromMessage(m: MessageEntity) = repo.vaultAddFromMessage(m)
    suspend fun vaultAddFromUri(uri: Uri) = repo.vaultAddFromUri(uri)
    suspend fun vaultSaveNote(title: String, body: String, replace: VaultEntity? = null) = repo.vaultSaveNote(body, title, replace)
    suspend fun vaultNoteText(v: VaultEntity) = repo.vaultNoteText(v)
    suspend fun vaultImage(v: VaultEntity) = repo.vaultImage(v)
    suspend fun vaultExport(v: VaultEntity, uri: Uri) = repo.vaultExport(v, uri)
    suspend fun vaultDelete(v: VaultEntity) = repo.vaultDelete(v)
    suspend fun retry(m: MessageEntity) = repo.retry(m)
    suspend fun deleteForAll(m: MessageEntity) = repo.deleteForAll(m)
    /**
     * Null when repo.peer finds no peer for the conversation; otherwise that peer's username.
     */
    fun peerUsername(c: ConversationEntity): String? =
        repo.peer(c)?.username
    /**
     * Searches the conversation's member list for senderId and uses the member's name, or the
     * username when the name is blank. For example, a member with name "" and username "ana" gives
     * "ana". A null conversation or no matching member gives "", which memberName then replaces
     * with the first 8 characters of the id.
     */
    fun senderName(c: ConversationEntity?, senderId: String): String =
        c?.let { x -> repo.members(x).find { it.user_id == senderId }?.let { m ->
            m.name.ifBlank { m.username } } } ?: ""
    val myId get() = repo.myId
    suspend fun setVerified(peerId: String, v: Boolean) = repo.setVerified(peerId, v)
    /**
     * Same peer lookup as peerUsername, returning the user_id, or null when there is no peer.
     */
    fun peerId(c: ConversationEntity): String? = repo.peer(c)?.user_id

    /** Nome do membro pelo user_id */
    fun memberName(c: ConversationEntity?, userId: String): String =
        senderName(c, userId).ifBlank { userId.take(8) }
    suspend fun openDirect(username: String) = repo.openDirect(username)
    suspend fun respondInvite(convId: String, accept: Boolean) = repo.respondInvite(convId, accept)
    suspend fun createGroup(title: String, members: List<String>) = repo.createGroup(title, members)
    suspend fun leave(conv: String) = repo.leave(conv)
    suspend fun setBlocked(username: String, blocked: Boolean) = repo.setBlocked(username, blocked)
    suspend fun refreshConversations() = repo.refreshConversations()
    suspend fun safetyInfo(peerId: String) = repo.safetyInfo(peerId)
    suspend fun acceptIdentity(peerId: String) = repo.acceptIdentity(peerId)
    suspend fun verifyScanned(peerId: String, bytes: ByteArray) =
        repo.verifyScanned(peerId, bytes)
    /**
     * Declared so Java callers see that login can throw ApiException; Kotlin callers still have to
     * catch it themselves.
     */
    @Throws(ApiException::class)
    suspend fun login(u: String, p: String) = repo.login(u, p)
    suspend fun logout() = repo.logout()
    suspend fun unlock(p: String) = repo.unlock(p)
    val failedUnlocks get() = repo.failedUnlocks
    val lockTimeoutMs get() = repo.lockTimeoutMs
    val needsCurrentPassword get() = repo.needsCurrentPassword
    suspend fun setupChangePassword(current: String?, newPassword: String) =
        repo.setupChangePassword(current, newPassword)
    suspend fun changePassword(current: String, newPassword: String) =
        repo.changePassword(current, newPassword)
    suspend fun setupWork() = repo.setupWork()

    /** Setup's password step when a local password exists: the current one must match first. */
    suspend fun setPassword(current: CharArray, newPassword: CharArray): ChangeResult {
        // Without a local password this step does not apply and returns NotConfigured; that case
        // goes through firstSetPassword instead.
        if (!repo.needsCurrentPassword) return ChangeResult.NotConfigured
        // The current password is checked locally first, so a wrong one returns BadCurrent and
        // setupChangePassword is never reached.
        if (!repo.verifyPasswordLocal(String(current))) return ChangeResult.BadCurrent
        // The value of setupChangePassword is not read here; once the call returns without
        // throwing, Ok is reported.
        repo.setupChangePassword(String(current), String(newPassword))
        return ChangeResult.Ok
    }

    /** Setup's password step without a local password yet: only the local one is set. */
    suspend fun firstSetPassword(newPassword: CharArray) = repo.setupChangePassword(null, String(newPassword))
    fun completeSetup() = repo.completeSetup()
    fun beginExternal() = repo.beginExternal()

    /**
     * Before login, or whenever the repository has no username, this is "" and not null.
     */
    val myUsername: String get() = repo.username ?: ""
    fun setLockTimeout(ms: Long) = repo.setLockTimeout(ms)
    fun lockNow() = repo.lock()
    fun phoneWipeEnabled() = repo.phoneWipeEnabled()
    fun wipeDiag() = repo.wipeDiag()
    fun permsDone() = repo.permsDone()
    fun setPermsDone() = repo.setPermsDone()
    fun openConversation(id: String?) = repo.setOpenConversation(id)
    /**
     * The arguments reach sendMessage in a different order, with replyTo before burn. A burn of 0
     * is the default when none is given.
     */
    suspend fun send(conv: String, text: String, burn: Int = 0, replyTo: String? = null) =
        repo.sendMessage(conv, text, replyTo, burn)
    suspend fun sendMedia(conv: String, uri: Uri, caption: String,
                          burn: Int, durMs: Int = 0) =
        repo.sendMedia(conv, uri, caption, burn, durMs)
    suspend fun mediaToTemp(m: MessageEntity, suffix: String = ".m4a") =
        repo.mediaToTemp(m, suffix)
    fun downloadMedia(m: MessageEntity) = repo.downloadMedia(m)
    fun hasMedia(m: MessageEntity) = repo.hasMedia(m)
    suspend fun loadImage(m: MessageEntity) = repo.loadImage(m)
    suspend fun saveToGallery(m: MessageEntity) = repo.saveToGallery(m)
    suspend fun vaultToGallery(v: VaultEntity) = repo.vaultToGallery(v)
    suspend fun exportMedia(m: MessageEntity, uri: Uri) = repo.exportMedia(m, uri)
    fun forward(ms: List<MessageEntity>, targets: List<String>) = repo.forward(ms, targets)
    suspend fun deleteConversations(ids: Set<String>) = repo.deleteConversations(ids)
    suspend fun searchMessages(q: String) = repo.searchMessages(q)
    suspend fun deleteLocal(ms: List<MessageEntity>) = repo.deleteLocal(ms)
    val callLog = repo.callLog
    val callLogAll = repo.callLogAll
    /**
     * Each of the call properties reads repo.calls again on access, so it always reflects the
     * controller the repository holds at that moment.
     */
    val call get() = repo.calls.ui
    val callLocal get() = repo.calls.localVideo
    val callRemote get() = repo.calls.remoteVideo
    val callError get() = repo.calls.error
    val callEgl get() = repo.calls.egl.eglBaseContext
    fun startCall(conv: String, video: Boolean) = repo.calls.start(conv, video)
    fun acceptCall() = repo.calls.accept()
    fun hangupCall() = repo.calls.hangup()
    fun toggleMute() = repo.calls.toggleMute()
    fun toggleSpeaker() = repo.calls.toggleSpeaker()
    fun toggleCamera() = repo.calls.toggleCamera()
    fun flipCamera() = repo.calls.flipCamera()
    fun clearCallError() = repo.calls.clearError()
    suspend fun refreshCalls() = repo.refreshCalls()
    fun deleteCalls(ids: Set<String>) = repo.deleteCalls(ids)
    suspend fun convTitle(conv: String) = repo.convTitle(conv)

    /** aplica o tema e o fundo salvos */
    init {
        // Each time a view model is created, ThemeState gets the saved mode and background, so the
        // theme shown matches what was stored.
        ThemeState.setMode(repo.themeMode)
        ThemeState.setBg(repo.bgStyle)
    }

    /**
     * The value is stored in the repository first and then pushed to ThemeState, so the screen
     * changes at once and keeps the same look on the next start.
     */
    fun setBgStyle(b: Int) { repo.setBgStyle(b); ThemeState.setBg(b) }
    fun setThemeMode(m: Int) { repo.setThemeMode(m); ThemeState.setMode(m) }
   fun licenseDaysLeft(): Int? = repo.licenseDaysLeft()
    suspend fun refreshLicense() = repo.refreshLicense()

    suspend fun checkUpdate(): app.obroria.UpdateInfo = repo.checkUpdate()

    /** After a safety change: identity alerts and conversations read again. */
    fun refresh() {
        // This runs in viewModelScope and is cancelled when the view model is cleared. Both calls
        // share one runCatching, so if refreshIdentityAlerts throws, refreshConversations is
        // skipped and the error is dropped without being reported.
        viewModelScope.launch { runCatching { repo.refreshIdentityAlerts(); repo.refreshConversations() } }
    }

    /** The one-line status the screens show; an empty text clears it. */
    fun status(text: String) = repo.setNotice(text.ifEmpty { null })
    /**
     * Same as status, so an empty text clears the notice.
     */
    fun notify(text: String) = status(text)

    /** A chat with the user of a contact card; null when it cannot be opened. */
    suspend fun openOrCreate(peer: String): String? = runCatching { repo.openDirect(peer) }.getOrNull()

    /** The plain file of a downloaded attachment, for the viewer; null when not downloaded. */
    suspend fun mediaPlain(m: MessageEntity): java.io.File? =
        repo.mediaToTemp(m, "." + (m.media?.let { appJson.decodeFromString(app.obroria.crypto.MediaMeta.serializer(), it).name.substringAfterLast('.', "bin") } ?: "bin"))

    /** Hands the plain file to another app through the share sheet. */
    suspend fun shareMedia(m: MessageEntity) {
        // Nothing happens when the attachment has no plain file. The file suffix comes from the
        // name in the media metadata: "clip.mp4" gives ".mp4", and a name with no dot, or no
        // metadata at all, gives ".bin".
        val f = mediaPlain(m) ?: return
        // This is the Application context and not an Activity, which is why the chooser later
        // needs FLAG_ACTIVITY_NEW_TASK.
        val ctx = getApplication<Application>()
        // The authority is the package name plus ".files". FileProvider throws
        // IllegalArgumentException when no provider with that authority covers the file's
        // directory.
        val uri = androidx.core.content.FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", f)
        // repo.beginExternal runs before startActivity, so whatever it records is in place by the
        // time the chooser comes up.
        repo.beginExternal()
        // The MIME type comes from the content resolver, which for a FileProvider URI follows the
        // file extension chosen in mediaPlain. The read grant lets the receiving app open the URI
        // without any storage permission of its own.
        ctx.startActivity(Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType(ctx.contentResolver.getType(uri))
                .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), null,
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
