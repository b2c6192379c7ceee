package app.obroria.ui

/** Default item key: every vault entry gets no explicit key. */
internal object VaultItemsNullKey : (app.obroria.data.VaultEntity) -> Any? {
    /**
     * A null key makes the lazy grid fall back to its position-based default key.
     */
    override fun invoke(item: app.obroria.data.VaultEntity) = null
}
