package app.obroria.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import app.obroria.data.ConversationEntity

/**
 * Row click handler: removes the conversation id from [chosen] when it is
 * currently selected, otherwise adds it.
 */
private class SendToSheetToggle(private val on: Boolean, private val chosen: SnapshotStateList<String>, private val c: ConversationEntity) : () -> Unit {
    /**
     * `on` is fixed when the handler is built, so a click acts on that state.
     */
    override fun invoke() {
        if (on) chosen.remove(c.id) else chosen.add(c.id)
    }
}
