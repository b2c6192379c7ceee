package app.obroria.ui

import app.obroria.data.ConversationEntity

/** Rechaza la invitación de la conversación; los fallos se ignoran. */
internal suspend fun declineInvite(vm: MainViewModel, c: ConversationEntity) {
    // Returns normally even when respondInvite throws, so callers cannot tell whether declining
    // succeeded.
    runCatching { vm.respondInvite(c.id, false) }
}
