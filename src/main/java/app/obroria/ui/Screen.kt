/*
 * Lists three UI destinations: the list, a chat and chat info.
 */
package app.obroria.ui

internal enum class Screen {
    List,
    Chat,
    ChatInfo
}
