/*
 * Sends the password form through the view model, writes any failure as a message into the error
 * state, and then clears the busy flag.
 */
package app.obroria.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import app.obroria.R
import app.obroria.data.ApiException

/** Submete o formulário de senha do SetupPasswordScreen; senha atual vazia vai como null. */
internal suspend fun setupPasswordSubmit(
    vm: MainViewModel,
    ctx: Context,
    current: MutableState<String>,
    pass: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try { vm.setupChangePassword(current.value.takeIf { it.isNotEmpty() }, pass.value) }
    catch (e: Exception) {
        // A "weak_password" API code gets its own string; any other exception goes through
        // errorText.
        error.value = if (e is ApiException && e.code == "weak_password") ctx.getString(R.string.setup_pw_weak) else errorText(ctx, e)
    }
    // Runs after both success and a caught failure, so busy is always reset.
    busy.value = false
}
