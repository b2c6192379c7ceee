/*
 * Builds the app's Material 3 theme (brand colors, light and dark schemes, corner shapes, type
 * scale), an optional painted wallpaper, and a mapping from failures to localized error text.
 * ObroriaTheme reads mode and bg from ThemeState, picks Dark or Light, tints the system bars to
 * that scheme's background, and when bg is nonzero makes the scheme background transparent so
 * AmbientBackground shows beneath the content. errorText turns an ApiException's code or status
 * into a string resource and falls back to the generic message for every other throwable.
 */
package app.obroria.ui

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import app.obroria.R
import app.obroria.data.ApiException

val Brand = Color(0xFF5B5BF0)
val BrandDeep = Color(0xFF4338CA)
val BrandViolet = Color(0xFF8B5CF6)

// Gradiente da marca (índigo -> violeta).
val brandBrush = Brush.linearGradient(listOf(Color(0xFF4F54E8), Color(0xFF8B5CF6)))

/**
 * Roles not listed here keep the defaults supplied by lightColorScheme; the background value is
 * also used for the system bars and under the wallpaper.
 */
private val Light = lightColorScheme(
    primary = Brand,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE6E7FF),
    onPrimaryContainer = Color(0xFF1B1B6B),
    secondary = Color(0xFF0EA5A4),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFD5F5F3),
    onSecondaryContainer = Color(0xFF053D3C),
    background = Color(0xFFF5F6FB),
    onBackground = Color(0xFF111426),
    surface = Color.White,
    onSurface = Color(0xFF111426),
    surfaceVariant = Color(0xFFECEEF7),
    onSurfaceVariant = Color(0xFF5A6078),
    outline = Color(0xFFC9CDE0),
    outlineVariant = Color(0xFFE1E4F0),
    error = Color(0xFFDC2626),
)

/**
 * Same role set as Light, so switching schemes changes every listed role together; unlisted roles
 * use darkColorScheme defaults.
 */
private val Dark = darkColorScheme(
    primary = Color(0xFF8E92FF),
    onPrimary = Color(0xFF14153F),
    primaryContainer = Color(0xFF2A2C78),
    onPrimaryContainer = Color(0xFFE0E1FF),
    secondary = Color(0xFF4FD1C5),
    onSecondary = Color(0xFF00201F),
    secondaryContainer = Color(0xFF0F3F3D),
    onSecondaryContainer = Color(0xFFC9F5F1),
    background = Color(0xFF0A0F1E),
    onBackground = Color(0xFFE8EAF6),
    surface = Color(0xFF141A2E),
    onSurface = Color(0xFFE8EAF6),
    surfaceVariant = Color(0xFF1C2340),
    onSurfaceVariant = Color(0xFF9AA1BE),
    outline = Color(0xFF3A4266),
    outlineVariant = Color(0xFF242B4A),
    error = Color(0xFFF87171),
)

private val AppShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(32.dp),
)

/**
 * Only these nine roles are customized; display, headlineSmall, titleSmall and labelSmall keep
 * Material defaults.
 */
private val AppTypography = Typography(
    headlineLarge = TextStyle(fontWeight = FontWeight.Bold, fontSize = 32.sp, lineHeight = 38.sp, letterSpacing = (-0.5).sp),
    headlineMedium = TextStyle(fontWeight = FontWeight.Bold, fontSize = 26.sp, lineHeight = 32.sp, letterSpacing = (-0.3).sp),
    titleLarge = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 22.sp, lineHeight = 28.sp),
    titleMedium = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 16.sp, lineHeight = 22.sp),
    bodyLarge = TextStyle(fontSize = 16.sp, lineHeight = 22.sp),
    bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
    bodySmall = TextStyle(fontSize = 12.sp, lineHeight = 16.sp),
    labelLarge = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 14.sp, lineHeight = 20.sp),
    labelMedium = TextStyle(fontWeight = FontWeight.Medium, fontSize = 12.sp, lineHeight = 16.sp),
)

/**
 * Converts 0–255 channels to the 0–1 floats Color expects, e.g. glow(255, 140, 60, .32f) gives red
 * 1.0, green about 0.549, blue about 0.235, alpha 0.32.
 */
private fun glow(r: Int, g: Int, b: Int, a: Float) = Color(r / 255f, g / 255f, b / 255f, a)

// Papel de parede: orbs de cor suave desenhados por trás do app, conforme o estilo.
@Composable
private fun AmbientBackground(style: Int, dark: Boolean, modifier: Modifier) {
    Canvas(modifier) {
        val w = size.width; val h = size.height
        // Each orb fills the whole canvas with a radial gradient that fades from color at (cx, cy)
        // to transparent at radius r, so overlapping orbs blend additively by alpha.
        fun orb(cx: Float, cy: Float, r: Float, color: Color) =
            drawRect(Brush.radialGradient(listOf(color, Color.Transparent), Offset(cx, cy), r))
        // Any style outside 1–4 draws nothing, leaving only the opaque base background set by the
        // caller.
        when (style) {
            1 -> {
                orb(0f, 0f, w * .95f, if (dark) glow(255, 140, 60, .32f) else glow(255, 170, 90, .55f))
                orb(w, h * .08f, w * .85f, if (dark) glow(230, 70, 110, .28f) else glow(255, 110, 130, .38f))
                orb(w / 2, h, w * 1.05f, if (dark) glow(190, 90, 40, .22f) else glow(255, 200, 130, .35f))
            }
            2 -> {
                drawRect(
                    Brush.verticalGradient(
                        0f to (if (dark) glow(190, 80, 40, .38f) else glow(255, 176, 110, .55f)),
                        .45f to (if (dark) glow(120, 40, 50, .22f) else glow(255, 205, 160, .3f)),
                        1f to Color.Transparent,
                    ),
                )
            }
            3 -> {
                // All three orbs share one radius from the longer side, e.g. a 1080×2400 canvas
                // gives r = 1080.
                val r = maxOf(w, h) * .45f
                orb(w * .1f, h * .15f, r, if (dark) glow(255, 150, 70, .3f) else glow(255, 180, 100, .55f))
                orb(w * .95f, h * .45f, r, if (dark) glow(235, 80, 120, .26f) else glow(255, 120, 150, .4f))
                orb(w * .2f, h * .95f, r, if (dark) glow(120, 90, 230, .28f) else glow(150, 120, 255, .35f))
            }
            4 -> {
                // The center sits 5% of the height above the top edge, so only the lower half of
                // the glow is visible.
                orb(w / 2, -h * .05f, w * 1.0f, if (dark) glow(255, 140, 70, .38f) else glow(255, 170, 100, .65f))
            }
        }
    }
}

@Composable
fun ObroriaTheme(content: @Composable () -> Unit) {
    val mode = ThemeState.mode
    // Mode 1 forces light, 2 forces dark, and any other value follows the system setting.
    val dark = when (mode) {
        1 -> false
        2 -> true
        else -> isSystemInDarkTheme()
    }
    // Ícones da barra de status acompanham o tema do app, não o do sistema.
    val view = LocalView.current
    // Skipped in layout previews, where there is no real window to change.
    if (!view.isInEditMode) {
        // Runs after every successful composition, so the bars follow each change of dark.
        SideEffect {
            // If the view's context is not an Activity, the bars are left unchanged.
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            val bar = (if (dark) Dark else Light).background.toArgb()
            // Barras de status e de navegação com a cor de fundo do tema.
            window.statusBarColor = bar
            window.navigationBarColor = bar
            val ctl = WindowCompat.getInsetsController(window, view)
            // Light appearance means dark icons, so icons stay readable on the light background
            // and become light on the dark one.
            ctl.isAppearanceLightStatusBars = !dark
            ctl.isAppearanceLightNavigationBars = !dark
        }
    }
    val base = if (dark) Dark else Light
    val bg = ThemeState.bg
    // Com papel de parede, o fundo do esquema fica transparente para o gradiente,
    // desenhado atrás de tudo, aparecer; as superfícies continuam opacas.
    val scheme = if (bg == 0) base else base.copy(background = Color.Transparent)
    MaterialTheme(colorScheme = scheme, shapes = AppShapes, typography = AppTypography) {
        if (bg == 0) {
            content()
        } else {
            // O papel de parede fica no tema, abaixo de todas as telas.
            Box(Modifier.fillMaxSize().background(base.background)) {
                // Drawn before content so the wallpaper sits underneath every screen.
                AmbientBackground(bg, dark, Modifier.fillMaxSize())
                content()
            }
        }
    }
}

/**
 * The extension and the two-argument function would both compile to a JVM method
 * errorText(Context, Throwable), so this one is renamed to avoid the clash.
 */
@JvmName("errorTextOf") fun Context.errorText(e: Throwable): String = errorText(this, e)

/**
 * Branches are tested in order, so a known code wins over the status check: an ApiException with
 * status 429 and code "forbidden" shows the forbidden message.
 */
fun errorText(ctx: Context, e: Throwable): String = when {
    e !is ApiException -> ctx.getString(R.string.error_generic)
    e.code == "invalid_credentials" -> ctx.getString(R.string.error_credentials)
    e.code == "account_blocked" -> ctx.getString(R.string.error_blocked)
    e.code == "account_archived" -> ctx.getString(R.string.error_archived)
    e.code == "license_expired" -> ctx.getString(R.string.error_license)
    e.code == "not_found" -> ctx.getString(R.string.error_not_found)
    e.code == "forbidden" -> ctx.getString(R.string.error_forbidden)
    e.code == "network" || (e.status == 0 && e.code == "network") -> ctx.getString(R.string.error_network)
    // retryAfter is raised to at least 1, so a zero or negative value is shown as 1.
    e.status == 429 || e.code == "rate_limited" -> ctx.getString(R.string.error_throttled, e.retryAfter.coerceAtLeast(1))
    else -> ctx.getString(R.string.error_generic)
}
