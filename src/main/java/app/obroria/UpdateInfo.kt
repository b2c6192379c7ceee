/*
 * Immutable update record holding a numeric code, a name, a url and notes.
 */
package app.obroria

data class UpdateInfo(val code: Int, val name: String, val url: String, val notes: String)
