/*
 * Runs onDismiss first, then passes the stored id with true to onCall.
 */
package app.obroria.ui


internal class DismissAndVideoCall(
    private val onDismiss: () -> Unit,
    private val onCall: (String, Boolean) -> Unit,
    private val id: String
) : () -> Unit {
    override fun invoke() {
        onDismiss()
        onCall(id, true)
    }
}
