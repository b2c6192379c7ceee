package app.obroria.ui

import android.content.Context

internal object ContextCompatCheck {
    fun has(ctx: Context, p: String): Boolean {
        // 0 is PackageManager.PERMISSION_GRANTED; any other result returns false.
        return ctx.checkSelfPermission(p) == 0
    }
}
