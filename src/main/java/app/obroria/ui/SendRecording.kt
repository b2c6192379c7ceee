/*
 * Sends a finished clip as media to the conversation and stores any failure's text in the error
 * state.
 */
package app.obroria.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import app.obroria.media.Recording

/** Sends an already-recorded clip routed through [MainViewModel.sendMedia]. */
internal suspend fun sendRecording(
    model: MainViewModel,
    convId: String,
    recording: Recording,
    burn: MutableState<Int>,
    context: Context,
    error: MutableState<String?>,
) {
    // The burn value is read at send time, so the latest choice applies.
    runCatching {
        model.sendMedia(
            convId,
            recording.uri,
            "",
            burn.value,
            recording.durMs,
        )
    }.onFailure { e -> error.value = errorText(context, e) }
}
