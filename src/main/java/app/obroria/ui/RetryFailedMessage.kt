/*
 * Retries a failed message by passing it to the view model's retry.
 */
package app.obroria.ui

import app.obroria.data.MessageEntity

internal suspend fun retryFailedMessage(vm: MainViewModel, m: MessageEntity) {
    vm.retry(m)
}
