/*
 * Sends an own message again by handing it to the view model's retry.
 */
package app.obroria.ui

import app.obroria.data.MessageEntity

internal suspend fun retryOwnMessage(vm: MainViewModel, m: MessageEntity) {
    vm.retry(m)
}
