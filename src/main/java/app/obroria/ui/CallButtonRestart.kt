package app.obroria.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

/** Captures the arguments of a call button so it can be composed again later. */
class CallButtonRestart(
    val icon: ImageVector,
    val label: String,
    val containerColor: Long,
    val variant: Int,
    val modifier: Modifier,
    val contentColor: Long,
    val onClick: () -> Unit,
    val changed: Int,
    val defaults: Int
) : Function2<Composer, Int, Any?> {

    /**
     * Arguments are passed by position in restartCallButton's order; containerColor and
     * contentColor are both Long, so swapping them still compiles.
     */
    override fun invoke(composer: Composer, flags: Int): Any? {
        return restartCallButton(
            icon, label, containerColor, variant, modifier, contentColor, onClick, changed, defaults,
            composer, flags
        )
    }
}
