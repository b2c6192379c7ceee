/*
 * A click handler that marks one message as the reply target.
 */
package app.obroria.ui

import androidx.compose.runtime.MutableState
import app.obroria.data.MessageEntity

internal class ReplyToMessageAction(
    private val m: MessageEntity,
    private val replyTo: MutableState<MessageEntity?>
) : () -> Unit {
    /**
     * This replaces any earlier target, so the last message tapped wins.
     */
    override fun invoke(): Unit { replyTo.value = m }
}
