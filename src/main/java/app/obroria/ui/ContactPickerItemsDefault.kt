package app.obroria.ui

/** Default per-item function of the picker's items(): always null. */
internal object ContactPickerItemsDefault : (Any?) -> Nothing? {
    /**
     * Returns null for every item, including a null one.
     */
    override fun invoke(it: Any?): Nothing? = null
}
