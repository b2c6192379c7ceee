package app.obroria.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.obroria.R

/** The call picker's search field trailing icon: clears the query, shown only while it is not empty. */
@Composable
internal fun ClearSearchIcon(q: MutableState<String>) {
    if (q.value.isNotEmpty()) {
        IconButton({ q.value = "" }) { Icon(Icons.Rounded.Close, stringResource(R.string.sheet_clear_a11y)) }
    }
}
