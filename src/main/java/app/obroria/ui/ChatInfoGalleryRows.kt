/*
 * Shows gallery and favorites rows that change the chat-info sub-view. A tap writes a fixed key
 * into the shared sub state, and whatever reads sub uses that key to pick the view.
 */
package app.obroria.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material.icons.rounded.Star
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.obroria.R

/** Gallery + favorites rows. */
internal class ChatInfoGalleryRows(private val sub: MutableState<String>) : @Composable () -> Unit {
    @Composable override fun invoke() {
        Column {
            // "gallery" and "favs" are the only values written to sub here.
            SettingsRow(Icons.Rounded.PhotoLibrary, stringResource(R.string.chat_info_gallery),
                stringResource(R.string.chat_info_gallery_sub)) { sub.value = "gallery" }
            SettingsRow(Icons.Rounded.Star, stringResource(R.string.menu_favorites),
                stringResource(R.string.chat_info_favs_sub)) { sub.value = "favs" }
        }
    }
}
