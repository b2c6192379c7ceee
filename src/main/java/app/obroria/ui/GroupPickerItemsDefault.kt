package app.obroria.ui

/**
 * Function object that ignores its argument and returns null for any item.
 */
object GroupPickerItemsDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
