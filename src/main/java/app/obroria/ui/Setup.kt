/*
 * Runs the two first-run screens: choosing a password, then an animated wait while setup work
 * runs. The strength rules decide both whether a password is accepted and how full and what colour
 * the strength bar is. SetupPasswordScreen checks the inputs locally, then calls vm.setPassword
 * when vm.needsCurrentPassword is set and vm.firstSetPassword otherwise. SetupEncryptScreen starts
 * vm.setupWork and a progress animation at the same time. The animation waits for that work or an
 * 18 s cap, then calls vm.completeSetup, and its value drives a ring, a percent label and a status
 * line over a falling-glyph backdrop.
 */
package app.obroria.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obroria.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Strength: ≥12 chars and ≥3 character classes. */
internal fun strongEnough(p: String): Boolean {
    // Any password shorter than 12 characters fails whatever its classes are; for example
    // "Abcdefghij1!" has 12 characters and 4 classes and passes, while "abcdefghijkl" has only 1
    // class and fails.
    if (p.length < 12) return false
    // Each class counts once however many characters match it, and anything that is neither letter
    // nor digit, including a space, falls in the last class.
    val classes = listOf(
        p.any { it.isLowerCase() },
        p.any { it.isUpperCase() },
        p.any { it.isDigit() },
        p.any { !it.isLetterOrDigit() },
    ).count { it }
    return classes >= 3
}

/** 0..1 score for the bar: length + class diversity, capped at 1. */
internal fun strength(p: String): Float {
    // Only the empty string scores 0; every other password gets at least 0.04, so a thin sliver
    // shows as soon as typing starts.
    if (p.isEmpty()) return 0f
    val classes = listOf(
        p.any { it.isLowerCase() },
        p.any { it.isUpperCase() },
        p.any { it.isDigit() },
        p.any { !it.isLetterOrDigit() },
    ).count { it }
    // An accepted password scores exactly 1 and every other one at most 0.9, so a full bar only
    // ever means strongEnough. Worked examples: "abc" gives 3/12*0.65 + 1/4*0.35 = 0.25;
    // "abcdefghijkl" gives 0.65 + 0.0875 = 0.7375.
    if (strongEnough(p)) return 1f
    // weight length more than class diversity
    return (p.length.coerceAtMost(12) / 12f * 0.65f + classes / 4f * 0.35f).coerceIn(0.04f, 0.9f)
}

@Composable
fun StrengthBar(password: String, modifier: Modifier = Modifier) {
    // Animates from the previous score to the new one on each change, so the colour below is
    // picked from the in-between value while the animation runs.
    val level by animateFloatAsState(strength(password), label = "strength")
    // With the example scores, 0.7375 shows amber, 0.25 shows red, and green appears only once the
    // animation reaches 1.
    val color = when {
        level >= 1f -> Color(0xFF22C55E)
        level >= 0.6f -> Color(0xFFF59E0B)
        level >= 0.35f -> Color(0xFFF97316)
        else -> Color(0xFFEF4444)
    }
    Box(
        modifier
            .fillMaxWidth()
            .height(4.dp)
            .clip(RoundedCornerShape(50))
            .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.1f)),
    ) {
        // The inner box fills the fraction of the track given by level, so a level of 0.25 covers
        // a quarter of the width.
        Box(
            Modifier.fillMaxWidth(level).height(4.dp)
                .clip(RoundedCornerShape(50)).background(color),
        )
    }
}

// ───────────────────────── First password ─────────────────────────

@Composable
fun SetupPasswordScreen(vm: MainViewModel) {
    // Kept so that submit, which runs outside composition, can look up error strings.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once on first composition, so which fields are shown and canSubmit follow this
    // snapshot, while submit reads vm.needsCurrentPassword again when it runs.
    val needCurrent = remember { vm.needsCurrentPassword }

    var current by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var again by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // The match check comes first, so a weak password typed differently twice reports the
    // mismatch, not the weakness.
    fun submit() {
        when {
            pass != again -> error = ctx.getString(R.string.setup_pw_mismatch)
            !strongEnough(pass) -> error = ctx.getString(R.string.setup_pw_weak)
            else -> {
                // Setting busy makes canSubmit false, which disables the button until the request
                // finishes.
                busy = true
                // Uses the composition's scope, so the request is cancelled if this screen leaves
                // composition.
                scope.launch {
                    if (vm.needsCurrentPassword) {
                        when (vm.setPassword(current.toCharArray(), pass.toCharArray())) {
                            ChangeResult.BadCurrent -> error = ctx.getString(R.string.setup_pw_bad_current)
                            ChangeResult.NotConfigured -> error = ctx.getString(R.string.error_generic)
                            ChangeResult.Ok -> {} // app becomes Ready
                        }
                        // busy is reset after every result, including Ok, so the button is enabled
                        // again if the screen is still shown.
                        busy = false
                    } else {
                        // This branch never resets busy, so the button stays disabled after a
                        // first-time set.
                        vm.firstSetPassword(pass.toCharArray())
                    }
                }
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ObroriaMark(72.dp)
        Text(stringResource(R.string.setup_pw_title), Modifier.padding(top = 20.dp),
            textAlign = TextAlign.Center, style = MaterialTheme.typography.headlineMedium)
        Text(stringResource(R.string.setup_pw_hint), Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)

        if (needCurrent) {
            // Every field's change handler clears error, so a message disappears as soon as the
            // user edits any field.
            PasswordField(current, { current = it; error = null }, stringResource(R.string.setup_pw_current), Modifier.fillMaxWidth().padding(top = 24.dp))
        }
        PasswordField(pass, { pass = it; error = null }, stringResource(R.string.setup_pw_new), Modifier.fillMaxWidth().padding(top = if (needCurrent) 12.dp else 24.dp))
        StrengthBar(pass, Modifier.padding(top = 6.dp, start = 4.dp, end = 4.dp))
        PasswordField(again, { again = it; error = null }, stringResource(R.string.setup_pw_repeat), Modifier.fillMaxWidth().padding(top = 12.dp), imeNext = true)

        error?.let { Text(it, Modifier.padding(top = 12.dp), color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center) }

        // Only emptiness is checked here; the match and strength checks run on tap, and their
        // result appears as an error.
        val canSubmit = !busy && pass.isNotEmpty() && again.isNotEmpty() && (!needCurrent || current.isNotEmpty())
        GradientButton(stringResource(R.string.setup_pw_continue), ::submit, canSubmit, Modifier.padding(top = 22.dp))
    }
}

// ───────────────────────── Encrypting (Matrix rain) ─────────────────────────

private const val GLYPHS = "01ABCDEF" // hex rain

@Composable
fun SetupEncryptScreen(vm: MainViewModel) {
    // Animated progress: crawls toward 90% while the real work runs,
    // then ramps to 100% once it finishes (or after waiting at most 18 s).
    val progress = remember { Animatable(0f) }
    // Shared between the two effects: the first sets it and the second polls it.
    val workDone = remember { mutableStateOf(false) }

    // Both effects are keyed on Unit, so each runs once when the screen enters composition, and
    // they run at the same time.
    LaunchedEffect(Unit) {
        vm.setupWork()
        workDone.value = true
    }
    LaunchedEffect(Unit) {
        progress.animateTo(0.90f, tween(7000, easing = LinearEasing)) // crawl toward 90 in 7s
        // hold at ~90 until the work reports done (up to 18 s), then fill to 100
        var waited = 0
        // Polls every 100 ms for at most 180 rounds. The whole sequence therefore takes at least
        // about 8.8 s (7 + 1.2 + 0.6) and at most about 26.8 s, whether or not the work has
        // finished.
        while (!workDone.value && waited < 18000) {
            delay(100)
            waited += 100
        }
        progress.animateTo(1f, tween(1200, easing = LinearEasing))
        delay(600)
        // Called after the cap even if workDone is still false.
        vm.completeSetup()
    }

    // Worked example: progress 0.4 gives pct 40, which selects setup_enc_s2.
    val pct = (progress.value * 100).toInt().coerceIn(0, 100)
    val status = when {
        pct < 25 -> R.string.setup_enc_s1
        pct < 55 -> R.string.setup_enc_s2
        pct < 85 -> R.string.setup_enc_s3
        pct < 100 -> R.string.setup_enc_s4
        else -> R.string.setup_enc_done
    }

    val matrixGreen = Color(0xFF22D3EE) // cyan-ish neon
    val measurer = rememberTextMeasurer()
    val glyphStyle = remember { TextStyle(fontFamily = FontFamily.Monospace, fontSize = 15.sp) }
    // Measures each glyph once and keeps the layouts, so each frame only draws.
    val glyphs = remember(measurer) { GLYPHS.map { measurer.measure(it.toString(), glyphStyle) } }

    // t runs from 0 to 1 every 5 s and then jumps back to 0.
    val t by rememberInfiniteTransition(label = "rain")
        .animateFloat(0f, 1f, infiniteRepeatable(tween(5000, easing = LinearEasing), RepeatMode.Restart), label = "t")

    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF070B18), Color(0xFF0B1226))))) {
        Canvas(Modifier.fillMaxSize()) {
            val colW = 26.dp.toPx(); val rowH = 20.dp.toPx()
            // The grid has one extra row so that a partly visible bottom row is still drawn.
            val cols = (size.width / colW).toInt(); val rows = (size.height / rowH).toInt() + 1
            for (c in 0 until cols) {
                // Gives each column a speed from 1 to 5. Columns 0, 1 and 2 get 1, 3 and 5.
                val speed = 1 + (c * 37) % 5          // varied fall speed
                // Head row in grid units, wrapping at rows+10 so a trail can leave the bottom
                // before it restarts. With rows=40, column 1 and t=0.5: (0.5*3*40 + 7) % 50 = 17.
                val head = (t * speed * rows + c * 7) % (rows + 10)
                for (r in 0 until rows) {
                    val d = head - r
                    // d counts rows above the head, so only the head and the nine rows over it are
                    // drawn.
                    if (d in 0f..9f) {                // fading trail below head
                        // Alpha falls linearly from 0.55 at the head to 0 at d=9.
                        val a = (1f - d / 9f) * 0.55f
                        // The t*40 term changes the glyph choice 40 times per 5 s cycle, so
                        // characters flicker while falling.
                        val g = glyphs[(c * 7 + r * 3 + (t * 40).toInt()) % glyphs.size]
                        // head is white, the fading tail takes the accent colour
                        val col = if (d < 1f) Color.White else matrixGreen
                        drawText(g, topLeft = Offset(c * colW + 4.dp.toPx(), r * rowH), color = col.copy(alpha = a))
                    }
                }
            }
        }
        // dark scrim behind the progress card
        Box(Modifier.fillMaxSize().background(Brush.radialGradient(listOf(Color(0xE60B1226), Color(0x330B1226)))))

        Column(
            Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(Modifier.size(200.dp), contentAlignment = Alignment.Center) {
                Canvas(Modifier.fillMaxSize()) {
                    val stroke = 10.dp.toPx()
                    // Insetting by half the stroke keeps the whole stroke inside the 200 dp box.
                    // This arc is the faint full track.
                    drawArc(Color(0x3322D3EE), 0f, 360f, false, topLeft = Offset(stroke / 2, stroke / 2), size = Size(size.width - stroke, size.height - stroke), style = Stroke(width = stroke))
                    // Sweeps clockwise from 12 o'clock in proportion to progress, for example 0.5
                    // draws a half circle.
                    drawArc(
                        brush = Brush.sweepGradient(listOf(matrixGreen, Color(0xFF6366F1), matrixGreen)),
                        startAngle = -90f, sweepAngle = progress.value * 360f, useCenter = false,
                        topLeft = Offset(stroke / 2, stroke / 2),
                        size = Size(size.width - stroke, size.height - stroke),
                        style = Stroke(width = stroke, cap = StrokeCap.Round),
                    )
                }
                // Shows the same clamped pct that selects the status text, so the label and the
                // stage always agree.
                Text("$pct%", color = Color.White, fontSize = 44.sp, style = MaterialTheme.typography.headlineLarge)
            }
            Text(stringResource(R.string.setup_enc_title), Modifier.padding(top = 28.dp), color = Color.White,
                textAlign = TextAlign.Center, style = MaterialTheme.typography.headlineMedium)
            Text(stringResource(status), Modifier.padding(top = 10.dp), color = matrixGreen, style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.setup_enc_sub), Modifier.fillMaxWidth().padding(top = 8.dp),
                color = Color(0xFF9AA1BE), textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
