package app.obroria

import android.graphics.Bitmap

import app.obroria.data.VaultEntity

/** Imagen de un elemento del cofre, o null si no es una imagen. */
internal suspend fun Repository.vaultImage(v: VaultEntity): Bitmap? =
    if (v.mime.startsWith("image/")) files.vaultBitmap(v) else null
