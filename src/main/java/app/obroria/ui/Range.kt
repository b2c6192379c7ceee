/*
 * Declares three time spans: a day, a week and a month.
 */
package app.obroria.ui

internal enum class Range {
    Day,
    Week,
    Month
}
