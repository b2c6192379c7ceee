/*
 * Shows a clear icon button beside a search query only while the query has text.
 */
package app.obroria.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun clearQueryButton(query: String, onQuery: (String) -> Unit) {
    // An empty query emits nothing.
    if (query.isNotEmpty()) {
        IconButton(onClick = { onQuery("") }, content = { Icon(Icons.Default.Clear, null) })
    }
}
