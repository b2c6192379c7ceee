package app.obroria.ui

/** Default item key for lazy lists: no key. */
internal object DefaultItemKey : (Any?) -> Any? {
    /**
     * Returns null for every item, whatever its value. No key is derived.
     */
    override fun invoke(it: Any?) = null
}
