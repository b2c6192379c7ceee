package app.obroria.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/** Estado de aparência global, observado pelo Compose: modo e fundo. */
object ThemeState {
    /**
     * Both start at 0; a write recomposes every reader.
     */
    var mode by mutableIntStateOf(0)
    var bg by mutableIntStateOf(0)

    // JvmName avoids a clash with the properties' generated JVM setters.
    @JvmName("applyMode") fun setMode(m: Int) { mode = m }
    @JvmName("applyBg") fun setBg(b: Int) { bg = b }
}
