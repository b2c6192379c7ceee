/*
 * Function object that ignores its argument and always returns null.
 */
package app.obroria.ui


internal object NullContentType : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        return null
    }
}
