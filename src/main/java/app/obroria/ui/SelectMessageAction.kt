/*
 * A handler that adds a message's key to the selection list unless sel says it is already
 * selected.
 */
package app.obroria.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import app.obroria.data.MessageEntity

internal class SelectMessageAction(
    private val sel: Boolean,
    private val selected: SnapshotStateList<String>,
    private val m: MessageEntity
) : () -> Unit {
    /**
     * sel is fixed when the handler is built, not read again when it is invoked.
     */
    override fun invoke(): Unit { if (!sel) selected.add(m.key) }
}
