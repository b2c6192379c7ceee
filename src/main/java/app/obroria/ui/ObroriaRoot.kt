/*
 * Root of the UI and its entry screens. ObroriaRoot picks one screen in a fixed priority:
 * signed-out, locked, the two setup steps, the permissions gate, then the main screens. It draws
 * the call overlay above whichever screen is showing once the user is unlocked. Gate is the common
 * centred layout for sign-in and unlock, and both map failures to text shown under their fields.
 * MainScreens navigates between list, chat and chat info with saveable state and consumes any deep
 * link. SettingsSheet gathers the settings rows and reports one-off results, such as cache
 * cleared, update checked or password changed, in a single info line.
 */
package app.obroria.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AdminPanelSettings
import androidx.compose.material.icons.rounded.Badge
import androidx.compose.material.icons.rounded.CleaningServices
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Logout
import androidx.compose.material.icons.rounded.Password
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material.icons.rounded.Wallpaper
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.obroria.AuthState
import app.obroria.R
import app.obroria.SetupStep
import app.obroria.UnlockResult
import app.obroria.data.ConversationEntity
import app.obroria.net.ConnState
import kotlinx.coroutines.launch

/**
 * The whole UI: sign-in, lock, setup and permissions gate the main screens; a live call shows
 * over everything, and every touch counts as activity for the auto-lock.
 */
@Composable
fun ObroriaRoot(vm: MainViewModel, deepLink: String?, clearDeepLink: () -> Unit, onInteraction: () -> Unit) {
    // The theme wraps the whole tree, including the call overlay.
    ObroriaTheme {
        // These flows are collected only while the lifecycle is at least STARTED.
        val auth by vm.auth.collectAsStateWithLifecycle()
        val setup by vm.setup.collectAsStateWithLifecycle()
        // The permissions flag is read from the view model once, then flipped locally so the gate
        // disappears at once when the permissions screen finishes.
        var permsDone by remember { mutableStateOf(vm.permsDone()) }
        Surface(
            Modifier.fillMaxSize().pointerInput(Unit) {
                // The Initial pass sees each pointer event before any child handles it, and
                // nothing is consumed, so children still receive it. Every event counts, including
                // each move of a drag, so onInteraction can fire many times per gesture.
                awaitPointerEventScope { while (true) { awaitPointerEvent(PointerEventPass.Initial); onInteraction() } }
            },
            color = MaterialTheme.colorScheme.background,
        ) {
            // Priority: logged out wins over locked, and locked wins over setup. A locked user
            // with setup still pending therefore sees the unlock screen first.
            when {
                auth == AuthState.LoggedOut -> SignInScreen(vm)
                auth == AuthState.Locked -> UnlockScreen(vm)
                setup == SetupStep.Password -> SetupPasswordScreen(vm)
                setup == SetupStep.Encrypt -> SetupEncryptScreen(vm)
                // The view model persists completion first; the local flag then switches to the
                // main screens without waiting for a recomposition from outside.
                !permsDone -> PermissionsScreen(vm) { vm.setPermsDone(); permsDone = true }
                else -> MainScreens(vm, deepLink, clearDeepLink)
            }
            // The overlay is drawn after the chosen screen in the same Surface, so it sits on top.
            // It shows whenever auth is Unlocked, including during the setup and permissions
            // screens.
            if (auth == AuthState.Unlocked) CallOverlay(vm)
        }
    }
}

/**
 * Centred column with the app mark, a title, the caller's fields and an optional red error line.
 * It scrolls so the content still fits on short screens or under the keyboard.
 */
@Composable
private fun Gate(title: String, error: String?, content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ObroriaMark(72.dp)
        Text(title, Modifier.padding(top = 20.dp, bottom = 12.dp), style = MaterialTheme.typography.headlineMedium)
        content()
        error?.let { Text(it, Modifier.padding(top = 12.dp), color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center) }
    }
}

/** The text of a connection notice: a known end of the session in words, any other code as it is. */
@Composable
internal fun noticeText(code: String?): String? = when (code) {
    // null yields null so Gate shows no error line. "replaced" gets its own text; "session_ended",
    // "unauthorized" and "device_replaced" share one; any other code is shown verbatim.
    null -> null
    "replaced" -> stringResource(R.string.notice_replaced)
    "session_ended", "unauthorized", "device_replaced" -> stringResource(R.string.notice_ended)
    else -> code
}

/**
 * A local sign-in error takes precedence over the connection notice. Editing either field clears
 * the local error, which lets the notice show again.
 */
@Composable
fun SignInScreen(vm: MainViewModel) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val notice by vm.notice.collectAsStateWithLifecycle()
    // The username survives rotation through rememberSaveable; the password uses plain remember,
    // so it is not written into saved instance state.
    var user by rememberSaveable { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    Gate(stringResource(R.string.signin_title), error ?: noticeText(notice)) {
        OutlinedTextField(user, { user = it; error = null }, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(stringResource(R.string.signin_username)) })
        PasswordField(pass, { pass = it; error = null }, stringResource(R.string.signin_password), Modifier.fillMaxWidth().padding(top = 12.dp))
        // The button is disabled while busy or while either field is blank, and the password is
        // sent exactly as typed. busy returns to false whether login returns or throws.
        GradientButton(stringResource(R.string.signin_button), {
            busy = true
            scope.launch {
                // Only the username is trimmed, so " bob " signs in as "bob". An exception becomes
                // a message through errorText.
                try { vm.login(user.trim(), pass) } catch (e: Exception) { error = errorText(ctx, e) }
                busy = false
            }
        }, !busy && user.isNotBlank() && pass.isNotEmpty(), Modifier.padding(top = 22.dp))
    }
}

/**
 * Each unlock attempt maps its result to a message and then clears the password, so the button
 * stays disabled until the user types again.
 */
@Composable
fun UnlockScreen(vm: MainViewModel) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var pass by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    Gate(stringResource(R.string.unlock_title), error) {
        PasswordField(pass, { pass = it; error = null }, stringResource(R.string.signin_password), Modifier.fillMaxWidth())
        GradientButton(stringResource(R.string.unlock_button), {
            scope.launch {
                // Example: Wrong with attemptsLeft = 2 formats unlock_wrong with 2, and Throttled
                // with seconds = 30 formats unlock_throttled with 30. Ok clears the error.
                error = when (val r = vm.unlock(pass)) {
                    UnlockResult.Ok -> null
                    is UnlockResult.Wrong -> ctx.getString(R.string.unlock_wrong, r.attemptsLeft)
                    is UnlockResult.Throttled -> ctx.getString(R.string.unlock_throttled, r.seconds)
                    UnlockResult.Wiped -> ctx.getString(R.string.unlock_wiped)
                }
                // The field is cleared after every attempt, success included.
                pass = ""
            }
        }, pass.isNotEmpty(), Modifier.padding(top = 22.dp))
    }
}

/** List, chat and chat info, with settings over the list. */
@Composable
private fun MainScreens(vm: MainViewModel, deepLink: String?, clearDeepLink: () -> Unit) {
    // Both the screen and the chat id are saveable, so rotation keeps the user in the same chat.
    // Every path into Chat or ChatInfo sets conv first, which the !! below relies on.
    var screen by rememberSaveable { mutableStateOf(Screen.List) }
    var conv by rememberSaveable { mutableStateOf<String?>(null) }
    // Keyed on deepLink: a non-null link opens that chat and is then cleared. The clear makes the
    // key null, and that rerun does nothing.
    LaunchedEffect(deepLink) {
        if (deepLink != null) { conv = deepLink; screen = Screen.Chat; clearDeepLink() }
    }
    when (screen) {
        Screen.List -> ChatListScreen(vm) { conv = it; screen = Screen.Chat }
        // onOpenChat swaps the conversation while staying on the chat screen.
        Screen.Chat -> ChatScreen(vm, conv!!, onBack = { screen = Screen.List }, onInfo = { screen = Screen.ChatInfo },
            onOpenChat = { conv = it })
        // From info, back returns to the chat, opening another chat switches to it, and onClosed
        // returns to the list.
        Screen.ChatInfo -> ChatInfoScreen(vm, conv!!, onBack = { screen = Screen.Chat },
            onOpenChat = { conv = it; screen = Screen.Chat }, onClosed = { screen = Screen.List })
    }
}

/** Settings: appearance and lock, nickname, usage and licence, passwords, cache, updates, wipe status, lock and log out. */
@Composable
fun SettingsSheet(vm: MainViewModel) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The timeout state starts from the view model's current value and is handed, with its
    // options, to SettingsContent to read and update.
    val timeout = remember { mutableLongStateOf(vm.lockTimeoutMs) }
    val nick by vm.myNick.collectAsStateWithLifecycle()
    var info by remember { mutableStateOf<String?>(null) }
    var editNick by remember { mutableStateOf(false) }
    var changePw by remember { mutableStateOf(false) }
    Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
        // The options are in milliseconds: 60_000 is 1 minute, 300_000 is 5 and 1_800_000 is 30.
        // Long.MAX_VALUE stands for never locking.
        SettingsContent(
            listOf(60_000L to R.string.lock_1m, 300_000L to R.string.lock_5m, 1_800_000L to R.string.lock_30m, Long.MAX_VALUE to R.string.lock_never),
            vm, timeout,
        )
        // Background styles are the ints 0 to 3. The current choice comes from ThemeState.bg and a
        // pick goes to vm.setBgStyle.
        DropdownSetting(Icons.Rounded.Wallpaper, stringResource(R.string.settings_background), null,
            listOf(0 to stringResource(R.string.bg_plain), 1 to stringResource(R.string.bg_glow), 2 to stringResource(R.string.bg_dawn), 3 to stringResource(R.string.bg_orbs)),
            ThemeState.bg, { vm.setBgStyle(it) })
        // A blank nickname falls back to the username as the subtitle.
        SettingsRow(Icons.Rounded.Person, stringResource(R.string.settings_nick), nick.ifBlank { vm.myUsername }) { editNick = true }
        UsageSection(vm, flat = true)
        // The licence row has no click. Its subtitle is omitted when licenseDaysLeft returns null.
        SettingsRow(Icons.Rounded.Badge, stringResource(R.string.settings_license),
            vm.licenseDaysLeft()?.let { stringResource(R.string.settings_license_days, it) })
        SettingsRow(Icons.Rounded.Password, stringResource(R.string.settings_change_password)) { changePw = true }
        SettingsRow(Icons.Rounded.CleaningServices, stringResource(R.string.settings_clear_cache)) {
            // The returned size is divided by 1024 and truncated, so 5_000_000 reports 4882.
            scope.launch { info = ctx.getString(R.string.settings_cache_cleared, (vm.clearCache() / 1024).toInt()) }
        }
        SettingsRow(Icons.Rounded.SystemUpdate, stringResource(R.string.settings_update)) {
            scope.launch {
                // An update counts as found only when its code is strictly greater than the
                // installed longVersionCode. Code 42 against installed 41 reports it; 41 against
                // 41 reports none. A failed check shows errorText.
                info = runCatching { vm.checkUpdate() }.fold({ u ->
                    val mine = ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode
                    if (u.code > mine) ctx.getString(R.string.settings_update_found, u.name) else ctx.getString(R.string.settings_update_none)
                }, { errorText(ctx, it) })
            }
        }
        // The subtitle is the on/off text, followed by the wipe diagnostics on a new line when
        // they are not blank.
        SettingsRow(Icons.Rounded.AdminPanelSettings, stringResource(R.string.settings_wipe),
            stringResource(if (vm.phoneWipeEnabled()) R.string.settings_wipe_on else R.string.settings_wipe_off) +
                vm.wipeDiag().let { if (it.isBlank()) "" else "\n$it" })
        SettingsRow(Icons.Rounded.Lock, stringResource(R.string.settings_lock)) { vm.lockNow() }
        // Log out is the only row coloured with the error colour, which tints its icon, tile and
        // title.
        SettingsRow(Icons.Rounded.Logout, stringResource(R.string.settings_logout), color = MaterialTheme.colorScheme.error) {
            scope.launch { vm.logout() }
        }
        // info shows the latest one-off result and is replaced by the next one.
        info?.let { Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.primary) }
    }
    // Saving the nickname stores it and closes the dialog.
    if (editNick) NicknameDialog(stringResource(R.string.settings_nick), nick, null, { editNick = false }) { vm.setMyNick(it); editNick = false }
    // Cancelling passes null and clears the info line; success passes a message to show there.
    if (changePw) ChangePasswordDialog(vm) { changePw = false; info = it }
}

/**
 * Dialog asking for the current and a new password. Dismiss and cancel report null. Success
 * reports the dialog's title text as the info message; failure keeps the dialog open with the
 * error.
 */
@Composable
private fun ChangePasswordDialog(vm: MainViewModel, onDone: (String?) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var current by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    ObroriaDialog(
        onDismiss = { onDone(null) },
        title = { Text(stringResource(R.string.settings_change_password)) },
        text = {
            Column {
                // imeNext gives the first field a Next key, since the new-password field follows
                // it.
                PasswordField(current, { current = it; error = null }, stringResource(R.string.setup_pw_current), Modifier.fillMaxWidth(), imeNext = true)
                PasswordField(pass, { pass = it; error = null }, stringResource(R.string.setup_pw_new), Modifier.fillMaxWidth().padding(top = 8.dp))
                error?.let { Text(it, Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.error) }
            }
        },
        confirm = {
            TextButton({
                // A weak new password is rejected here, before anything reaches the view model.
                // The current password is not checked locally.
                if (!strongEnough(pass)) { error = ctx.getString(R.string.setup_pw_weak); return@TextButton }
                scope.launch {
                    // Errors from changePassword are caught and shown through errorText without
                    // closing the dialog.
                    runCatching { vm.changePassword(current, pass) }
                        .onSuccess { onDone(ctx.getString(R.string.settings_change_password)) }
                        .onFailure { error = errorText(ctx, it) }
                }
            }) { Text(stringResource(R.string.nick_save)) }
        },
        dismiss = { TextButton({ onDone(null) }) { Text(stringResource(R.string.dl_cancel)) } },
    )
}
