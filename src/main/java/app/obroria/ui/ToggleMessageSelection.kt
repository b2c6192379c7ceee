/*
 * A tap handler that works only while selection mode is on, adding or removing one message key.
 */
package app.obroria.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import app.obroria.data.MessageEntity

internal class ToggleMessageSelection(
    private val selecting: Boolean,
    private val sel: Boolean,
    private val selected: SnapshotStateList<String>,
    private val m: MessageEntity
) : () -> Unit {
    /**
     * Outside selection mode a tap does nothing. Inside it, sel true removes the key and sel false
     * adds it.
     */
    override fun invoke() { if (selecting) { if (sel) selected.remove(m.key) else selected.add(m.key) } }
}
