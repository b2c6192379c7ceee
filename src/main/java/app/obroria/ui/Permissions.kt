package app.obroria.ui

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BatteryChargingFull
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.obroria.R
import app.obroria.service.AdminReceiver

// Estado real, consultado a cada retorno à tela (o resultado dos launchers não é usado).
private fun granted(ctx: Context, p: String) = ContextCompatCheck.has(ctx, p)
/**
 * Any failure reading the service counts as not active, so the item stays unchecked and can be
 * asked again.
 */
private fun adminOn(ctx: Context) = runCatching {
    val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    dpm.isAdminActive(ComponentName(ctx, AdminReceiver::class.java))
}.getOrDefault(false)
/**
 * Any failure counts as not exempt; the battery item then keeps offering its request.
 */
private fun batteryOk(ctx: Context): Boolean = runCatching {
    val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
    pm.isIgnoringBatteryOptimizations(ctx.packageName)
}.getOrDefault(false)

// Onboarding: permissões pedidas em SEQUÊNCIA (runtime → wipe → bateria).
// Ao voltar de cada pedido, o próximo é disparado enquanto o encadeamento está ativo.
@Composable
fun PermissionsScreen(vm: MainViewModel, onDone: () -> Unit) {
    val ctx = LocalContext.current
    // Incremented on every launcher return, only to force the state checks below to run again.
    val tick = remember { mutableIntStateOf(0) }
    val green = Color(0xFF22C55E)

    val needsNotif = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
    fun runtimeList() = buildList {
        if (needsNotif) add(Manifest.permission.POST_NOTIFICATIONS)
        add(Manifest.permission.RECORD_AUDIO)
        add(Manifest.permission.CAMERA)
    }.toTypedArray()

    fun askAdmin(localVm: MainViewModel, localLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>, localCtx: Context) {
        localVm.beginExternal()
        // If launching throws, the failure is swallowed: the launcher never returns, so tick and
        // the shown state stay unchanged.
        runCatching {
            val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName(localCtx, AdminReceiver::class.java))
                .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, localCtx.getString(R.string.wipe_admin_expl))
            localLauncher.launch(intent)
        }
    }
    fun askBattery(localVm: MainViewModel, localLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>, localCtx: Context) {
        localVm.beginExternal()
        runCatching {
            val intent = Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + localCtx.packageName),
            )
            localLauncher.launch(intent)
        }
    }

    // ADMIN e BATERIA: o retorno só incrementa tick; o estado real é relido na composição.
    val adminLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { tick.intValue++ }
    val battLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { tick.intValue++ }

    // Se o RUNTIME está sendo encadeado (botão único), ao voltar pedimos a
    // ADMIN automaticamente — um pedido aparece de cada vez.
    var chain by remember { mutableStateOf(false) }
    // Executa ao voltar: recalcula o estado; se estiver encadeando, pede admin ou bateria.
    val runtime = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { _ ->
        tick.intValue++
        if (chain) {
            // Launcher results are ignored. State is re-read from the system, and the chain
            // continues with admin first, then battery, one dialog at a time.
            // Battery is the last step, so chain is cleared first, as the tick effect does.
            if (!adminOn(ctx)) askAdmin(vm, adminLauncher, ctx)
            else if (!batteryOk(ctx)) { chain = false; askBattery(vm, battLauncher, ctx) }
        }
    }
    // Ao voltar da admin (tick), se ainda encadeando e faltar bateria, pede.
    LaunchedEffect(tick.intValue) {
        // Runs on every tick change, including the one from the runtime callback. tick > 0 skips
        // the first composition. chain is cleared before asking for battery because battery is the
        // last step, so its return must not start anything else.
        if (chain && tick.intValue > 0 && adminOn(ctx) && !batteryOk(ctx)) {
            chain = false
            askBattery(vm, battLauncher, ctx)
        }
    }

    // Estado real, lido a cada composição dentro do escopo do retorno a foco.
    val recompute = tick.intValue >= 0
    val notif = !needsNotif || granted(ctx, Manifest.permission.POST_NOTIFICATIONS)
    val mic = granted(ctx, Manifest.permission.RECORD_AUDIO)
    val cam = granted(ctx, Manifest.permission.CAMERA)
    val wipe = adminOn(ctx)
    val batt = batteryOk(ctx)
    // recompute is always true. Reading tick above makes this composition depend on it, so every
    // launcher return (tick++) re-runs the checks below.
    val all = recompute && notif && mic && cam && wipe && batt

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(stringResource(R.string.perm_title), style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(top = 24.dp))
        Text(stringResource(R.string.perm_sub), color = MaterialTheme.colorScheme.onSurfaceVariant)

        // Clears chain so that a per-item request never continues on to admin or battery. It
        // always asks for the full list, including permissions already granted.
        fun askRuntime() { vm.beginExternal(); chain = false; runtime.launch(runtimeList()) }

        Surface(shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surface) {
            Column {
                // RUNTIME: cada botão pede todas as permissões em tempo de execução.
                PermItem(green, Icons.Rounded.Notifications, R.string.perm_notif, R.string.perm_notif_why, notif) { askRuntime() }
                PermItem(green, Icons.Rounded.Mic, R.string.perm_mic, R.string.perm_mic_why, mic) { askRuntime() }
                PermItem(green, Icons.Rounded.PhotoCamera, R.string.perm_cam, R.string.perm_cam_why, cam) { askRuntime() }
                // WIPE: Device Admin.
                PermItem(green, Icons.Rounded.DeleteSweep, R.string.wipe_admin_title, R.string.perm_wipe_why, wipe) { chain = false; askAdmin(vm, adminLauncher, ctx) }
                PermItem(green, Icons.Rounded.BatteryChargingFull, R.string.perm_batt, R.string.perm_batt_why, batt) { chain = false; askBattery(vm, battLauncher, ctx) }
            }
        }

        // "Permitir tudo" dispara UM fluxo encadeado; "Continuar" conclui.
        GradientButton(
            stringResource(if (all) R.string.perm_continue else R.string.perm_allow_all),
            onClick = {
                if (all) onDone() else {
                    // chain must be true before launching, because the runtime callback and the
                    // LaunchedEffect read it when the dialog returns.
                    vm.beginExternal(); chain = true
                    // Only ungranted permissions are requested. With none missing, the flow goes
                    // straight to admin, then battery.
                    val missingRuntime = runtimeList().filter { !granted(ctx, it) }
                    if (missingRuntime.isNotEmpty()) runtime.launch(missingRuntime.toTypedArray())
                    else if (!adminOn(ctx)) askAdmin(vm, adminLauncher, ctx)
                    else if (!batteryOk(ctx)) askBattery(vm, battLauncher, ctx)
                }
            },
        )
        // "Pular por enquanto" só aparece enquanto ainda falta algo.
        if (!all) TextButton(onClick = onDone, modifier = Modifier.padding(bottom = 16.dp)) {
            Text(stringResource(R.string.perm_skip), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * A granted item shows a green check and no button; a missing one shows the primary tint and an
 * allow button that calls onAsk.
 */
@Composable
private fun PermItem(green: Color, icon: ImageVector, title: Int, why: Int, ok: Boolean, onAsk: () -> Unit) {
    SettingsRow(icon, stringResource(title), stringResource(why), tint = if (ok) green else MaterialTheme.colorScheme.primary) {
        if (ok) Icon(Icons.Rounded.CheckCircle, null, tint = green) else TextButton(onClick = onAsk) { Text(stringResource(R.string.allow)) }
    }
}
