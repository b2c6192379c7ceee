package app.obroria.ui

/** Outcome of setting the password when a current one is asked for. */
enum class ChangeResult { Ok, BadCurrent, NotConfigured }
