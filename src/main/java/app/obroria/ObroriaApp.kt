/*
 * Application that wraps its base context with Lang, initializes Push, then builds the Repository
 * read through Context.repo.
 */
package app.obroria

import android.app.Application
import android.content.Context

class ObroriaApp : Application() {
    lateinit var repo: Repository
        private set

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(Lang.wrap(base))
    }

    override fun onCreate() {
        super.onCreate()
        Push.init(this)
        // Assigned only after Push.init; reading repo before this throws.
        repo = Repository(this)
    }
}

/** Acceso al Repository desde cualquier Context. */
val Context.repo: Repository
    get() = (applicationContext as ObroriaApp).repo
