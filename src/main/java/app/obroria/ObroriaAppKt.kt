@file:JvmName("ObroriaAppKt")

package app.obroria

import android.content.Context

/** Acceso al Repository desde cualquier Context. */
val Context.repo: Repository
    get() = (applicationContext as ObroriaApp).repo
