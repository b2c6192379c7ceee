/*
 * A long-press handler that adds the message key to the selection list when the captured sel flag
 * is false.
 */
package app.obroria.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import app.obroria.data.MessageEntity

internal class SelectMessageOnLongPress(
    private val sel: Boolean,
    private val selected: SnapshotStateList<String>,
    private val m: MessageEntity
) : () -> Unit {
    /**
     * When sel is true, a long press leaves the list unchanged.
     */
    override fun invoke(): Unit { if (!sel) selected.add(m.key) }
}
