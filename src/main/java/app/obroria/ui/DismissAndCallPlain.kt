package app.obroria.ui

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2

internal class DismissAndCallPlain(
    private val onDismiss: Function0<Unit>,
    private val onCall: Function2<String, Boolean, Unit>,
    private val id: String
) : Function0<Unit> {
    /**
     * Dismissal runs before onCall; onCall receives the id with flag false.
     */
    override fun invoke() {
        onDismiss.invoke()
        onCall.invoke(id, false)
    }
}
