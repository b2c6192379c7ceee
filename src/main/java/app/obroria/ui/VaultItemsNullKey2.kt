package app.obroria.ui

/** Default item key: every entry gets no explicit key. */
internal object VaultItemsNullKey2 : (Any?) -> Any? {
    /**
     * The item is ignored; a null key leaves the lazy list on position-based default keys.
     */
    override fun invoke(item: Any?) = null
}
