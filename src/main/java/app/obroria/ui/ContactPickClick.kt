package app.obroria.ui

/** onClick of a contact row in the picker: calls onPick(u, n). */
internal class ContactPickClick(
    private val onPick: (String, String) -> Unit,
    private val u: String,
    private val n: String,
) : () -> Unit {
    /**
     * Passes u first, then n, in constructor order.
     */
    override fun invoke() { onPick(u, n) }
}
