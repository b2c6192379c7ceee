package app.obroria.ui


// Returns the content type of the list item at the given index.
internal class ItemContentTypeAt<T>(
    private val contentType: (T?) -> Any?,
    private val items: List<T?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Null entries reach contentType unchanged; an out-of-range index throws.
        return contentType(items[index])
    }
}
