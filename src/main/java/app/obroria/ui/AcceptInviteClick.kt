/*
 * Turns accepting one conversation's invite into a no-argument callback, launching the suspend
 * call in the supplied scope.
 */
package app.obroria.ui

import app.obroria.data.ConversationEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AcceptInviteClick(
    private val scope: CoroutineScope,
    private val vm: MainViewModel,
    private val c: ConversationEntity,
) : () -> Unit {
    override fun invoke() {
        scope.launch { acceptInvite(vm, c) }
    }
}
