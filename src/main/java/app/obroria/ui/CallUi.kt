/*
 * Draws the full-screen call overlay in Compose and routes its buttons to MainViewModel call
 * actions. Before vm.startCall or vm.acceptCall runs, the code checks microphone permission, and
 * camera permission for video, and asks the system only for the ones still missing. CallOverlay
 * watches vm.call and vm.callError, turns error codes into toasts, and keeps the activity visible
 * over the lock screen while a call exists. CallScreen builds the status text from the call phase
 * and ticks a timer while the call is active. It passes the remote and local WebRTC tracks to
 * VideoView, which owns a SurfaceViewRenderer on the shared vm.callEgl context.
 */
package app.obroria.ui

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.CallEnd
import androidx.compose.material.icons.rounded.FlipCameraAndroid
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material.icons.rounded.VideocamOff
import androidx.compose.material.icons.rounded.VolumeOff
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.obroria.R
import app.obroria.call.CallPhase
import app.obroria.call.CallUi
import kotlinx.coroutines.delay
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * Devolve uma função que inicia a chamada, pedindo antes as permissões de
 * microfone (e de câmera, em vídeo) que ainda faltarem.
 */
@Composable
fun rememberCallStarter(vm: MainViewModel): (conv: String, video: Boolean) -> Unit {
    val ctx = LocalContext.current
    // Holds the conversation and video flag while the system dialog is open, because the launcher
    // callback receives only the result map.
    val pending = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        val p = pending.value
        // Cleared before anything else, so a stray second result with nothing pending does
        // nothing, not even a toast.
        pending.value = null
        // "!= false" counts a permission absent from the map as granted. For example, if audio was
        // already granted and only CAMERA was requested, res[RECORD_AUDIO] is null and passes. The
        // camera result only matters when the pending call is a video call.
        val ok = res[Manifest.permission.RECORD_AUDIO] != false &&
            (p == null || !p.second || res[Manifest.permission.CAMERA] != false)
        if (ok && p != null) vm.startCall(p.first, p.second) else if (p != null) {
            Toast.makeText(ctx, R.string.call_perm_denied, Toast.LENGTH_LONG).show()
        }
    }
    // Keyed on ctx, vm and launcher, so callers get the same lambda across recompositions until
    // one of these changes.
    return remember(ctx, vm, launcher) {
        { conv: String, video: Boolean ->
            val need = buildList {
                add(Manifest.permission.RECORD_AUDIO)
                if (video) add(Manifest.permission.CAMERA)
            }.filter { ContextCompat.checkSelfPermission(ctx, it) != PackageManager.PERMISSION_GRANTED }
            if (need.isEmpty()) vm.startCall(conv, video) else {
                pending.value = conv to video
                // vm.beginExternal is called only on the dialog path, just before the system
                // permission screen opens.
                vm.beginExternal()
                launcher.launch(need.toTypedArray())
            }
        }
    }
}

@Composable
fun CallOverlay(vm: MainViewModel) {
    val ctx = LocalContext.current
    // A null value means no call, and everything below depends on it.
    val ui = vm.call.collectAsStateWithLifecycle().value
    val err = vm.callError.collectAsStateWithLifecycle().value
    LaunchedEffect(err) {
        if (err != null) {
            // Error codes other than the four listed fall through to the generic call_err_failed
            // text.
            val msgRes = when (err) {
                "rejected" -> R.string.call_err_rejected
                "busy" -> R.string.call_err_busy
                "lost" -> R.string.call_err_lost
                "noanswer" -> R.string.call_err_noanswer
                else -> R.string.call_err_failed
            }
            Toast.makeText(ctx, msgRes, Toast.LENGTH_LONG).show()
            // The error is cleared right after the toast, so the effect does not show it again
            // when it recomposes.
            vm.clearCallError()
        }
    }
    val activity = ctx as? Activity
    // Keyed on the boolean rather than the CallUi, so the effect runs only when a call appears or
    // disappears, not on every state change. Below API 27 (O_MR1) these window flags are left
    // alone both on set and on dispose.
    DisposableEffect(ui != null) {
        if (ui != null && activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setShowWhenLocked(true)
            activity.setTurnScreenOn(true)
        }
        onDispose {
            if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                activity.setShowWhenLocked(false)
                activity.setTurnScreenOn(false)
            }
        }
    }
    // An empty handler while a call is shown swallows the back press, so the overlay can only go
    // away by ending the call.
    BackHandler(enabled = ui != null) { }
    if (ui != null) CallScreen(vm, ui)
}

@Composable
private fun CallScreen(vm: MainViewModel, ui: CallUi) {
    val remote by vm.callRemote.collectAsStateWithLifecycle()
    val local by vm.callLocal.collectAsStateWithLifecycle()
    // Wall-clock time, read by the duration text; updating it forces a recomposition each second.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Restarts whenever the phase changes, and the loop runs only while Active, so the shown time
    // freezes once the call leaves that phase.
    LaunchedEffect(ui.phase) {
        while (ui.phase == CallPhase.Active) {
            now.longValue = System.currentTimeMillis()
            delay(1000)
        }
    }
    val ctx = LocalContext.current
    // Unlike the start path, a denial here also hangs up, so a ringing call is not left waiting
    // after the user refused access.
    val acceptPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        val ok = res[Manifest.permission.RECORD_AUDIO] != false &&
            (!ui.video || res[Manifest.permission.CAMERA] != false)
        if (ok) vm.acceptCall() else {
            Toast.makeText(ctx, R.string.call_perm_denied, Toast.LENGTH_LONG).show()
            vm.hangupCall()
        }
    }
    // Keyed on ui because ui.video decides whether CAMERA is requested; the permission check
    // mirrors the one in rememberCallStarter.
    val onAccept: () -> Unit = remember(ui, ctx, vm, acceptPerm) {
        {
            val need = buildList {
                add(Manifest.permission.RECORD_AUDIO)
                if (ui.video) add(Manifest.permission.CAMERA)
            }.filter { ContextCompat.checkSelfPermission(ctx, it) != PackageManager.PERMISSION_GRANTED }
            if (need.isEmpty()) vm.acceptCall() else {
                vm.beginExternal()
                acceptPerm.launch(need.toTypedArray())
            }
        }
    }
    // Whole seconds since ui.startedAt, clamped so a start time ahead of the clock gives zero
    // instead of a negative value.
    val dur = ((now.longValue - ui.startedAt) / 1000).coerceAtLeast(0)
    // Incoming ringing wins over outgoing ringing, and Connecting has its own text; every other
    // phase shows mm:ss. For example, 125 400 ms elapsed gives 125 s and "02:05". Minutes are not
    // wrapped into hours, so 75 minutes shows "75:00".
    val status = when {
        ui.incoming && ui.phase == CallPhase.Ringing -> stringResource(
            if (ui.video) R.string.call_incoming_video else R.string.call_incoming_audio,
        )
        ui.phase == CallPhase.Ringing -> stringResource(R.string.call_calling)
        ui.phase == CallPhase.Connecting -> stringResource(R.string.call_connecting)
        else -> "%02d:%02d".format(dur / 60, dur % 60)
    }
    // Remote video is drawn only for video calls once a track exists; otherwise the avatar fills
    // the middle.
    val showRemote = ui.video && remote != null
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(listOf(Color(0xFF0B1020), Color(0xFF1B1F4B))),
            )
            .clickable(enabled = false) { },
    ) {
        // Drawn first inside the Box, so the name, status and buttons are painted over the remote
        // video.
        if (showRemote) {
            VideoView(
                track = remote,
                egl = vm.callEgl,
                mirror = false,
                overlay = false,
                modifier = Modifier.fillMaxSize(),
            )
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = ui.peerName,
                style = MaterialTheme.typography.headlineMedium,
                color = Color.White,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
            Text(
                text = status,
                style = MaterialTheme.typography.titleMedium,
                color = Color.White.copy(alpha = 0.8f),
                modifier = Modifier.padding(top = 6.dp),
            )
            // weight(1f) takes all leftover height, which pushes the button rows to the bottom of
            // the screen.
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                if (!showRemote) {
                    // A blank peer name falls back to "S" so Avatar always gets a non-blank name.
                    Avatar(ui.peerName.ifBlank { "S" }, 132.dp)
                }
            }
            // Only an incoming call that is still ringing gets reject and accept. Outgoing
            // ringing, connecting and active calls all get the in-call controls and the end
            // button.
            if (ui.incoming && ui.phase == CallPhase.Ringing) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top,
                ) {
                    RoundButton(
                        icon = Icons.Rounded.CallEnd,
                        desc = stringResource(R.string.call_reject),
                        bg = Color(0xFFEF4444),
                        size = 72,
                        onClick = { vm.hangupCall() },
                    )
                    RoundButton(
                        icon = if (ui.video) Icons.Rounded.Videocam else Icons.Rounded.Call,
                        desc = stringResource(R.string.call_accept),
                        bg = Color(0xFF22C55E),
                        size = 72,
                        onClick = onAccept,
                    )
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 18.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Mute and speaker use inverted colours while on, a white disc with a black
                    // icon, so their state is visible at a glance.
                    RoundButton(
                        icon = if (ui.muted) Icons.Rounded.MicOff else Icons.Rounded.Mic,
                        desc = stringResource(R.string.call_mute),
                        bg = if (ui.muted) Color.White else Color.White.copy(alpha = 0.18f),
                        size = 56,
                        tint = if (ui.muted) Color.Black else Color.White,
                        onClick = { vm.toggleMute() },
                    )
                    RoundButton(
                        icon = if (ui.speaker) Icons.Rounded.VolumeUp else Icons.Rounded.VolumeOff,
                        desc = stringResource(R.string.call_speaker),
                        bg = if (ui.speaker) Color.White else Color.White.copy(alpha = 0.18f),
                        size = 56,
                        tint = if (ui.speaker) Color.Black else Color.White,
                        onClick = { vm.toggleSpeaker() },
                    )
                    // Camera controls appear only for video calls. The camera button inverts the
                    // other way: it turns white when the camera is off.
                    if (ui.video) {
                        RoundButton(
                            icon = if (ui.camOn) Icons.Rounded.Videocam else Icons.Rounded.VideocamOff,
                            desc = stringResource(R.string.call_camera),
                            bg = if (ui.camOn) Color.White.copy(alpha = 0.18f) else Color.White,
                            size = 56,
                            tint = if (ui.camOn) Color.White else Color.Black,
                            onClick = { vm.toggleCamera() },
                        )
                        RoundButton(
                            icon = Icons.Rounded.FlipCameraAndroid,
                            desc = stringResource(R.string.call_flip),
                            bg = Color.White.copy(alpha = 0.18f),
                            size = 56,
                            onClick = { vm.flipCamera() },
                        )
                    }
                }
                RoundButton(
                    icon = Icons.Rounded.CallEnd,
                    desc = stringResource(R.string.call_end),
                    bg = Color(0xFFEF4444),
                    size = 68,
                    modifier = Modifier.padding(bottom = 12.dp),
                    onClick = { vm.hangupCall() },
                )
            }
        }
        // The self-view is shown only when this is a video call, a local track exists and the
        // camera is on. It is declared last so it sits above everything else in the top-right
        // corner.
        if (ui.video && local != null && ui.camOn) {
            Box(
                modifier = Modifier
                    .statusBarsPadding()
                    .padding(top = 70.dp, end = 16.dp)
                    .size(104.dp, 148.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .align(Alignment.TopEnd),
            ) {
                // Mirrored like a mirror for the self-view, and marked as a media overlay so its
                // SurfaceView is placed above the full-screen remote one.
                VideoView(
                    track = local,
                    egl = vm.callEgl,
                    mirror = true,
                    overlay = true,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }
}

@Composable
private fun RoundButton(
    icon: ImageVector,
    desc: String,
    bg: Color,
    size: Int,
    modifier: Modifier = Modifier,
    tint: Color = Color.White,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(bg)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is 46% of the button size, so a 56 dp button gets about a 25.8 dp icon.
        Icon(icon, contentDescription = desc, tint = tint, modifier = Modifier.size((size * 0.46f).dp))
    }
}

@Composable
private fun VideoView(
    track: VideoTrack?,
    egl: EglBase.Context,
    mirror: Boolean,
    overlay: Boolean,
    modifier: Modifier,
) {
    // The renderer is kept in Compose state so that setting it inside the factory triggers a
    // recomposition, which lets the sink effect below see a non-null view.
    val view = remember { mutableStateOf<SurfaceViewRenderer?>(null) }
    AndroidView(
        modifier = modifier,
        factory = { c ->
            SurfaceViewRenderer(c).apply {
                // Initialised with the shared EGL context and no renderer events callback.
                init(egl, null)
                setEnableHardwareScaler(true)
                setMirror(mirror)
                setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                if (overlay) setZOrderMediaOverlay(true)
                // The factory runs once per AndroidView instance, so mirror and overlay are
                // applied only at creation.
                view.value = this
            }
        },
    )
    // Keyed on both track and view. A new track, or the first non-null view, detaches the old sink
    // and attaches the new one, so a track never feeds a stale renderer.
    DisposableEffect(track, view.value) {
        val v = view.value
        if (track != null && v != null) track.addSink(v)
        onDispose { if (track != null && v != null) track.removeSink(v) }
    }
    // Keyed on Unit, so the renderer is released only when VideoView leaves composition. Any
    // exception from release is swallowed by runCatching.
    DisposableEffect(Unit) {
        onDispose {
            view.value?.let { runCatching { it.release() } }
            view.value = null
        }
    }
}
