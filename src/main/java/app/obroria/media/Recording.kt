/*
 * Holds a finished voice clip: its shareable Uri and duration in milliseconds.
 */
package app.obroria.media

import android.net.Uri

/**
 * When VoiceRecorder.stop builds one, durMs excludes paused time and is at least MIN_MS.
 */
class Recording(
    val uri: Uri,
    val durMs: Int,
)
