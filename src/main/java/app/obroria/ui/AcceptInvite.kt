package app.obroria.ui

import app.obroria.data.ConversationEntity

/** Acepta la invitación de la conversación; los fallos se ignoran. */
internal suspend fun acceptInvite(vm: MainViewModel, c: ConversationEntity) {
    // Returns normally even when respondInvite throws, so callers cannot tell whether accepting
    // succeeded.
    runCatching { vm.respondInvite(c.id, true) }
}
