package app.obroria.ui

/**
 * Returns null for any argument, null included, and holds no state.
 */
internal object SendToSheetNullLambda : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
