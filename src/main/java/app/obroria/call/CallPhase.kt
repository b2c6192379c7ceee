/*
 * Names the three phases that a call's UI state can take.
 */
package app.obroria.call

enum class CallPhase { Ringing, Connecting, Active }
