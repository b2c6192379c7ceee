package app.obroria.ui

/** Maps a grid or list index to the key of the item at that position. */
internal class VaultItemsKeyAt<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * index must lie within items; an out-of-range index throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int) = key(items[index])
}
