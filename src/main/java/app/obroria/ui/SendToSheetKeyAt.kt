/*
 * Turns a per-item key function into a lookup by list index.
 */
package app.obroria.ui

private class SendToSheetKeyAt(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
