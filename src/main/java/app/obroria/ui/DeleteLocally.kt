/*
 * Deletes the messages locally in one view-model call; failures reach the caller.
 */
package app.obroria.ui

import app.obroria.data.MessageEntity

internal suspend fun deleteLocally(
    model: MainViewModel,
    mine: List<MessageEntity>,
) {
    model.deleteLocal(mine)
}
