/*
 * Sends text to a conversation with the current burn value and an optional reply id.
 */
package app.obroria.ui

import androidx.compose.runtime.MutableState

internal suspend fun sendChatMessage(
    vm: MainViewModel,
    convId: String,
    t: String,
    burn: MutableState<Int>,
    rid: String?
) {
    vm.send(convId, t, burn.value, rid)
}
