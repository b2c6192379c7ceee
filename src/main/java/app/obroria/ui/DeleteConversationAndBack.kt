/*
 * Deletes a single conversation through the view model, then calls onBack once that call returns.
 */
package app.obroria.ui

suspend fun deleteConversationAndBack(vm: MainViewModel, convId: String, onBack: () -> Unit) {
    vm.deleteConversations(setOf(convId))
    onBack()
}
