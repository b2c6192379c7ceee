/*
 * Feeds each call UI state from the manager's flow into a CallUiCollector for this repository.
 */
package app.obroria

import app.obroria.call.CallManager

suspend fun Repository.collectCallUi(cm: CallManager) { cm.ui.collect(CallUiCollector(this)) }
