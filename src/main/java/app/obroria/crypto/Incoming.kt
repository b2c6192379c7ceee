/*
 * Lists the outcomes of opening an incoming message; only Ok carries data: text and optional
 * media, burn and card.
 */
package app.obroria.crypto

/** Result of opening an incoming message. */
sealed interface Incoming {
    data class Ok(val text: String, val media: MediaMeta? = null, val burn: Int = 0, val card: ContactCard? = null) : Incoming
    data object Pending   : Incoming
    data object Identity  : Incoming
    data object Duplicate : Incoming
    data object Bad       : Incoming
}
