package app.obroria.ui


// Returns the key of the list item at the given index.
internal class ItemKeyAt<T>(
    private val key: (T?) -> Any?,
    private val items: List<T?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Null entries reach key unchanged; an out-of-range index throws.
        return key(items[index])
    }
}
