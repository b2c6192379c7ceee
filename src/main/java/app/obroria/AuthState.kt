package app.obroria

/** Authentication / unlock lifecycle of the app. */
enum class AuthState {
    LoggedOut,

    Locked,

    Unlocked,
}
