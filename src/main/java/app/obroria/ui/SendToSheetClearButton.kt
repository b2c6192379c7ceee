/*
 * Shows a close icon that empties the query text, and only while that text is non-empty.
 */
package app.obroria.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.obroria.R

@Composable
private fun SendToSheetClearButton(q: MutableState<String>) {
    if (q.value.isNotEmpty()) {
        // Writing to the MutableState recomposes callers, and the emptiness check then removes the
        // button.
        IconButton(onClick = { q.value = "" }) { Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.sheet_clear_a11y)) }
    }
}
