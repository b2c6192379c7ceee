/*
 * Toggles u in picked based on on, which is captured at construction: true removes u and false
 * adds it, whatever the list currently holds.
 */
package app.obroria.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class GroupPickerToggle(
    private val on: Boolean,
    private val picked: SnapshotStateList<String>,
    private val u: String
) : () -> Unit
{
    override fun invoke(): Unit = run {
        if (on)
        {
            picked.remove(u)
        } else {
            picked.add(u)
        }
    }
}
