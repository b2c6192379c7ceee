package app.obroria

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import java.util.Locale

/**
 * Per-app UI language (independent of the Android system language).
 *
 * The chosen language is remembered in SharedPreferences and applied via a context wrapper
 * in [MainActivity.attachBaseContext], so every screen resolves its strings in that locale.
 */
object Lang {

    /** Supported UI languages. */
    val all = listOf("es", "it", "en", "fr", "nl")

    private fun sp(ctx: Context) = ctx.getSharedPreferences("obroria_ui", Context.MODE_PRIVATE)

    /** The stored language (validated), or null if none has been chosen yet. */
    fun saved(ctx: Context): String? = sp(ctx).getString("lang", null)?.takeIf { it in all }

    fun save(ctx: Context, code: String) {
        // Takes effect only for contexts wrapped afterwards, such as when the activity is
        // recreated.
        sp(ctx).edit().putString("lang", code).apply()
    }

    /** The language in use: the stored one, else the system language if supported, else English. */
    fun current(ctx: Context): String =
        saved(ctx) ?: Locale.getDefault().language.takeIf { it in all } ?: "en"

    /** Wrap a context so its resources are localized to the saved language. */
    fun wrap(base: Context): Context {
        // Without a saved choice the base context is returned untouched, so resources follow the
        // system language.
        val code = saved(base) ?: return base
        val loc = Locale.forLanguageTag(code)
        // This also changes the process-wide default locale, so Locale.getDefault() in current()
        // reports the saved language afterwards.
        Locale.setDefault(loc)
        val cfg = Configuration(base.resources.configuration)
        cfg.setLocale(loc)
        return base.createConfigurationContext(cfg)
    }
}
