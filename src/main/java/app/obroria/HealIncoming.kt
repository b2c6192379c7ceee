package app.obroria

/**
 * Asks the crypto layer to heal the session with the sender of an incoming
 * message in the given conversation.
 */
suspend fun Repository.healIncoming(sender: String, conv: String) {
    // Plain delegation: both arguments go to crypto.heal unchanged.
    crypto.heal(sender, conv)
}
