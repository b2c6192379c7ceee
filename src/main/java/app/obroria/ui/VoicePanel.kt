package app.obroria.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obroria.R

/**
 * This is the window size. Changing it changes how many items the row lays out, and so its width:
 * 40 × 4 dp bars plus 39 × 3 dp gaps makes 277 dp.
 */
const val VOICE_BARS = 40

/**
 * Painel da gravação de voz no lugar do campo de texto:
 * cronômetro + barras de nível [cancelar] [pausar/continuar] [enviar].
 *
 * As barras vêm de `levels` (0f..1f); pausado, elas ficam na cor neutra.
 * Enquanto há poucas amostras, a linha cresce pela direita;
 * quando enche, ela "corre" pra esquerda e saem as mais antigas.
 */
@Composable
fun VoicePanel(
    ms: Int,
    levels: List<Float>,
    paused: Boolean,
    onCancel: () -> Unit,
    onToggle: () -> Unit,
    onSend: () -> Unit,
) {
    // The same error color marks the "recording" status, the cancel icon, and the pause/resume
    // button.
    val red = MaterialTheme.colorScheme.error
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(top = 10.dp, bottom = 18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // alça no topo do painel
        Box(
            Modifier
                .width(36.dp)
                .height(4.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.outlineVariant),
        )
        // Minutes have no upper limit. 75_000 ms shows "1:15" and 3_725_000 ms shows "62:05".
        Text(
            String.format("%d:%02d", ms / 60_000, (ms / 1000) % 60),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 38.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(top = 10.dp),
        )
        // estado sob o cronômetro — muda conforme a gravação está rodando ou pausada
        Text(
            stringResource(if (paused) R.string.voice_paused else R.string.voice_recording),
            style = MaterialTheme.typography.labelMedium,
            color = if (paused) MaterialTheme.colorScheme.onSurfaceVariant else red,
        )
        // The 48 dp height matches the tallest bar (4 + 44).
        Row(
            modifier = Modifier
                .padding(vertical = 14.dp)
                .height(48.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // preenche com pontos FIXOS à esquerda enquanto as amostras não chegam numa janela
            // cheia; quando enche a janela, mostra só as mais recentes e a linha "corre"
            val missing = (VOICE_BARS - levels.size).coerceAtLeast(0)
            // Placeholders plus bars always add up to VOICE_BARS items, so the row keeps the same
            // width. With 12 samples, 28 dots come first, then 12 bars. An empty list shows 40
            // dots.
            repeat(missing) {
                Box(Modifier.width(4.dp).height(4.dp).clip(CircleShape)
                    .background(MaterialTheme.colorScheme.outlineVariant))
            }
            // Keeps only the newest VOICE_BARS samples. With 55 samples, the first 15 are dropped.
            // This is what makes the line "run" to the left.
            for (lvl in levels.takeLast(VOICE_BARS)) {
                Box(
                    Modifier
                        .width(4.dp)
                        .height((4 + 44f * lvl).dp)
                        .clip(CircleShape)
                        .background(if (paused) MaterialTheme.colorScheme.outline else MaterialTheme.colorScheme.primary),
                )
            }
        }
        // ordem fixa: cancelar · pausar/continuar · enviar
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(28.dp),
        ) {
            // 1) descartar
            Box(
                Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable(onClick = onCancel),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Rounded.Close, stringResource(R.string.voice_cancel), tint = red)
            }

            // 2) pausar ⇄ continuar (MESMO botão; o ícone alterna). Pausado → Mic = "continuar";
            // gravando → Pause = "pausar".
            Box(
                Modifier
                    .size(66.dp)
                    .clip(CircleShape)
                    .background(red)
                    .clickable(onClick = onToggle),
                contentAlignment = Alignment.Center
            ) {
                // The icon and its description name the action a tap will perform, not the current
                // state.
                Icon(
                    if (paused) Icons.Rounded.Mic else Icons.Rounded.Pause,
                    stringResource(if (paused) R.string.voice_resume else R.string.voice_pause),
                    modifier = Modifier.size(30.dp),
                    tint = Color.White,
                )
            }

            // 3) enviar
            Box(
                Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(brandBrush)
                    .clickable(onClick = onSend),
                contentAlignment = Alignment.Center
            ) {
                // The AutoMirrored icon is flipped in right-to-left layouts.
                Icon(
                    Icons.AutoMirrored.Rounded.Send,
                    stringResource(R.string.voice_send),
                    tint = Color.White
                )
            }
        }
    }
}
