package app.obroria.ui

/** Maps a grid or list index to the content type of the item at that position. */
internal class VaultItemsContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * index must lie within items; items[index] throws when it is out of range.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
