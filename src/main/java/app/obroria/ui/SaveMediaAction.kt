/*
 * Binds one message to a save callback so it can be passed as a no-argument action.
 */
package app.obroria.ui

import app.obroria.data.MessageEntity

private class SaveMediaAction(
    private val saveMedia: (MessageEntity) -> Unit,
    private val m: MessageEntity,
) : () -> Unit {
    override operator fun invoke() = saveMedia(m)
}
