/*
 * Shows a peer's safety number as grouped text and as a QR code, lets the user scan the peer's
 * code or confirm the key by hand, and offers a banner for changed identity keys. SafetyDialog
 * loads Repository.SafetyInfo through the view model in a LaunchedEffect keyed on peerId and a
 * reload counter. Repository actions that succeed bump that counter, so the info is fetched again
 * and the dialog redraws. Scanned text is decoded with CryptoEngine.dec before verification, and
 * the displayed code is the CryptoEngine.enc form of the scannable bytes, drawn from a ZXing bit
 * matrix onto a Canvas.
 */
package app.obroria.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import app.obroria.R
import app.obroria.Repository
import app.obroria.crypto.CryptoEngine

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

import kotlinx.coroutines.launch

/**
 * Width and height of 0 let ZXing size the matrix to its own module count, with a one-module quiet
 * zone; any encoding exception, such as content too long for a QR symbol, yields null.
 */
private fun qr(content: String): BitMatrix? = try {
    QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 1))
} catch (_: Exception) { null }

@Composable
private fun QrCode(content: String, modifier: Modifier = Modifier) {
    // The matrix is cached per content so recomposition does not re-encode it; if encoding failed
    // the composable returns early and draws nothing.
    val m = remember(content) { qr(content) } ?: return
    Canvas(modifier) {
        // The white fill covers the whole canvas, so light modules and any leftover space need no
        // drawing of their own.
        drawRect(Color.White, Offset.Zero, size)
        // The smaller ratio keeps cells square and inside both sides; a 600 by 500 px canvas with
        // a 25-module matrix gives min(24, 20) = 20 px cells, and the code sits at the top-left
        // corner.
        val cell = minOf(size.width / m.width, size.height / m.height)
        // Only set bits are painted black; clear bits keep the white background.
        for (y in 0 until m.height) for (x in 0 until m.width) {
            if (m.get(x, y)) drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell, cell))
        }
    }
}

/** Safety number and QR code for the peer, with scan and confirm actions. */
@Composable
fun SafetyDialog(vm: MainViewModel, peerId: String, peerName: String, onDismiss: () -> Unit) {
    // Repository calls from click handlers and the scan callback run in this scope, which is tied
    // to the dialog's time in the composition.
    val scope = rememberCoroutineScope()
    // Null until the first load finishes; while null, no fingerprint and no action buttons besides
    // Close are shown.
    var info by remember { mutableStateOf<Repository.SafetyInfo?>(null) }
    // Null hides the scan line, true shows a match and false shows a mismatch.
    var scanResult by remember { mutableStateOf<Boolean?>(null) }
    // Incrementing this restarts the LaunchedEffect below, which reloads the info.
    var reload by remember { mutableIntStateOf(0) }
    // Reruns when the peer changes or after any action bumps reload.
    LaunchedEffect(peerId, reload) { info = vm.safetyInfo(peerId) }

    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { res ->
        val text = res.contents ?: return@rememberLauncherForActivityResult
        // Text that cannot be decoded counts as a mismatch and never reaches the repository.
        val bytes = try { CryptoEngine.dec(text) } catch (_: Exception) {
            scanResult = false; return@rememberLauncherForActivityResult
        }
        // On success the match is shown, the info reloads and the view model refreshes.
        scope.launch {
            vm.repo.verifyScannedIdentity(peerId, bytes).fold(
                onSuccess = {
                    scanResult = true
                    reload++
                    vm.refresh()
                    vm.status("")
                },
                onFailure = {
                    scanResult = false
                    if (it is IllegalStateException) {
                        // An IllegalStateException is shown as a mismatch but still triggers a
                        // reload and refresh, so the dialog picks up whatever state the repository
                        // now holds.
                        reload++
                        vm.refresh()
                        vm.status("")
                    } else {
                        // Any other failure is surfaced through a notification and its message in
                        // the status.
                        vm.notify("")
                        vm.status("${it.message}")
                    }
                },
            )
        }
    }

    // A local val lets the checks below smart-cast the delegated state.
    val inf = info
    ObroriaDialog(
        onDismiss = onDismiss,
        title = {
            Text(
                if (inf?.pending != null) stringResource(R.string.identity_changed, peerName)
                else stringResource(R.string.safety_title)
            )
        },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (inf != null) {
                    val pend = inf.pending
                    val cur = inf.current
                    // A pending key change takes precedence over the current fingerprint, matching
                    // the title choice above.
                    if (pend != null) {
                        // Key change pending: show the new fingerprint for review.
                        Text(stringResource(R.string.identity_explain))
                        Text(
                            pend.grouped, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.titleMedium,
                        )
                    } else if (cur == null) {
                        Text(stringResource(R.string.safety_none))
                    } else {
                        Text(
                            stringResource(R.string.safety_explain),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Text(cur.grouped, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.titleMedium)
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            // The QR carries the encoded scannable bytes, the same form the scan
                            // callback decodes.
                            QrCode(CryptoEngine.enc(cur.scannable), Modifier.size(200.dp))
                        }
                        Text(
                            stringResource(if (inf.verified) R.string.safety_verified else R.string.safety_not_verified),
                            color = if (inf.verified) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.outline,
                        )
                    }
                }
                // The scan outcome appears below whichever branch is shown, until the next scan
                // clears it.
                when (scanResult) {
                    true -> Text(stringResource(R.string.safety_match), color = MaterialTheme.colorScheme.primary)
                    false -> Text(stringResource(R.string.safety_mismatch), color = MaterialTheme.colorScheme.error)
                    null -> {}
                }
            }
        },
        dismiss = { TextButton(onDismiss) { Text(stringResource(R.string.action_close)) } },
        confirm = {
            if (inf?.pending != null) {
                // Accepting a pending identity is the only action offered while a change is
                // pending.
                TextButton(onClick = {
                    scope.launch {
                        vm.repo.acceptNewIdentity(peerId).fold(
                            onSuccess = { reload++; vm.refresh(); vm.status("") },
                            onFailure = { vm.notify(""); vm.status("${it.message}") },
                        )
                    }
                }) { Text(stringResource(R.string.identity_accept)) }
            } else if (inf != null && inf.current != null) {
                // Scan and confirm are offered only when a current key exists and no change is
                // pending.
                Column(horizontalAlignment = Alignment.End) {
                    // Clearing the old result first keeps a stale match or mismatch from showing
                    // during a new scan.
                    TextButton(onClick = {
                        scanResult = null
                        scanLauncher.launch(
                            ScanOptions()
                                .setDesiredBarcodeFormats("QR_CODE")
                                .setBeepEnabled(false)
                                .setOrientationLocked(false)
                                .setPrompt(""),
                        )
                    }) { Text(stringResource(R.string.safety_scan)) }
                    TextButton(onClick = {
                        scope.launch {
                            // Confirms the key from the info this composition rendered, so the
                            // user confirms the fingerprint they saw.
                            vm.repo.confirmContactKey(peerId, inf.key).fold(
                                onSuccess = { reload++; vm.refresh(); vm.status("") },
                                onFailure = { vm.notify(""); vm.status("${it.message}") },
                            )
                        }
                    }) { Text(stringResource(R.string.safety_confirm)) }
                }
            }
        },
    )
}

/** Banner shown when the peer's identity key has changed. */
@Composable
fun IdentityBanner(name: String, onReview: () -> Unit) {
    // The error container colour sets the banner apart from normal content.
    Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.errorContainer) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 lets the message take the remaining width and keeps the button at the end
            // of the row.
            Text(
                stringResource(R.string.identity_changed, name),
                Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.bodySmall,
            )
            // The button only invokes onReview; opening the review is left to the caller.
            TextButton(onReview) { Text(stringResource(R.string.safety_title)) }
        }
    }
}
