/*
 * Loads a vault entry's image from the view model into Compose produced state as an ImageBitmap.
 */
package app.obroria.ui

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import app.obroria.data.VaultEntity

internal suspend fun ProduceStateScope<ImageBitmap?>.loadVaultBitmap(
    model: MainViewModel,
    entity: VaultEntity,
) {
    // When the view model returns no image, the state is set to null.
    value = model.vaultImage(entity)?.asImageBitmap()
}
