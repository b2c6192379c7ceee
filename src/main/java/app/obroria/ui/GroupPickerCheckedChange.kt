/*
 * Checkbox callback that adds u to the picked list when checked and removes it when unchecked.
 */
package app.obroria.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class GroupPickerCheckedChange(
    private val picked: SnapshotStateList<String>,
    private val u: String
) : (Boolean) -> Unit
{
    override fun invoke(checked: Boolean): Unit = run {
        if (checked)
        {
            // Adding does not check for an existing entry.
            picked.add(u)
        } else {
            picked.remove(u)
        }
    }
}
