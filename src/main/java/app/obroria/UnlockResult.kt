/*
 * Sealed unlock outcomes; Wrong carries attempts left, Throttled the seconds to wait.
 */
package app.obroria

sealed interface UnlockResult {
    data object Ok : UnlockResult
    data class Wrong(val attemptsLeft: Int) : UnlockResult
    data class Throttled(val seconds: Int) : UnlockResult
    data object Wiped : UnlockResult
}
