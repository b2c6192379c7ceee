package app.obroria.ui

import app.obroria.data.VaultEntity

/** Default item key: every vault entry gets no explicit key. */
internal object VaultItemsNullKey : (VaultEntity) -> Any? {
    /**
     * A null key makes the lazy grid fall back to its position-based default key.
     */
    override fun invoke(item: VaultEntity) = null
}
