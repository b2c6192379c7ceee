package app.obroria.ui

import android.content.Context
import android.content.pm.PackageManager

internal object ContextCompatCheck {
    fun has(ctx: Context, p: String): Boolean {
        // Any result other than PERMISSION_GRANTED returns false.
        return ctx.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED
    }
}
