/*
 * Builds the app's Compose theme from two custom palettes, a typography that pairs Balsamiq for
 * display with Nunito for text, and light and dark Material color schemes drawn from those
 * palettes plus colors on Nursery. IxtedexTheme picks one appearance from the system dark-mode
 * setting. It provides the matching palette through LocalPalette, then wraps the content in
 * MaterialTheme with the matching scheme and typography. Because LocalPalette is provided outside
 * MaterialTheme, content can read both the palette and the Material theme.
 */
package ua.ixtedex.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import ua.ixtedex.R

/** The palette for each appearance, provided to components through [LocalPalette]. */
internal val LightPalette = NurseryPalette(
    Color(0xFFEAF4FF),
    Color(0xFF2D2A4A),
    Color(0xFFFFFFFF),
    Color(0xFF7A7799),
    Color(0xFF6E5BD9),
)
internal val DarkPalette = NurseryPalette(
    Color(0xFF1C1A2E),
    Color(0xFFF1EEFF),
    Color(0xFF2C2946),
    Color(0xFFA9A5C8),
    Color(0xFF9D88F5),
)

/**
 * Static local with LightPalette as default, so a read outside IxtedexTheme still gets a palette.
 * A new value recomposes the whole provided subtree rather than tracking individual readers, which
 * suits a value that changes only when dark mode does.
 */
internal val LocalPalette = staticCompositionLocalOf { LightPalette }

/** Balsamiq Sans Bold, the chunky hand used for display type. */
val crayon = FontFamily(Font(R.font.balsamiq_sans_bold, FontWeight.Bold))

/** The rounded Nunito face drives titles, body copy and labels. */
private val Rounded = FontFamily(
    nunito(400),
    nunito(600),
    nunito(700),
    nunito(800),
)

/**
 * Material defaults; the title, body and label styles copy their sizes and line heights from here
 * and change only family and weight. The display and headline styles are built from scratch, so
 * any field they omit stays unset.
 */
private val base = Typography()

/** Balsamiq for display, Nunito for prose and labels. */
private val IxtedexTypography = Typography(
    displayMedium = TextStyle(fontFamily = crayon, fontWeight = FontWeight.Bold, fontSize = 44.sp, lineHeight = 52.sp),
    displaySmall = TextStyle(fontFamily = crayon, fontWeight = FontWeight.Bold, fontSize = 36.sp, lineHeight = 44.sp),
    headlineMedium = TextStyle(fontFamily = crayon, fontWeight = FontWeight.Bold, fontSize = 30.sp, lineHeight = 36.sp),
    headlineSmall = TextStyle(fontFamily = crayon, fontWeight = FontWeight.Bold, fontSize = 24.sp, lineHeight = 30.sp),
    titleLarge = base.titleLarge.copy(fontFamily = Rounded, fontWeight = FontWeight.ExtraBold),
    titleMedium = base.titleMedium.copy(fontFamily = Rounded, fontWeight = FontWeight.ExtraBold),
    titleSmall = base.titleSmall.copy(fontFamily = Rounded, fontWeight = FontWeight.Bold),
    bodyLarge = base.bodyLarge.copy(fontFamily = Rounded),
    bodyMedium = base.bodyMedium.copy(fontFamily = Rounded),
    bodySmall = base.bodySmall.copy(fontFamily = Rounded),
    labelLarge = base.labelLarge.copy(fontFamily = Rounded, fontWeight = FontWeight.ExtraBold),
    labelMedium = base.labelMedium.copy(fontFamily = Rounded, fontWeight = FontWeight.Bold),
    labelSmall = base.labelSmall.copy(fontFamily = Rounded, fontWeight = FontWeight.Bold),
)

/**
 * Roles not named here, such as onTertiary or surfaceContainerHighest, keep lightColorScheme's
 * defaults. The three named surface-container tiers all map to paper, so containers at those
 * levels share one fill.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF6E5BD9),
    onPrimary = LightPalette.paper,
    primaryContainer = Nursery.lilac,
    onPrimaryContainer = LightPalette.ink,
    secondary = Nursery.bubblegum,
    onSecondary = LightPalette.ink,
    secondaryContainer = Color(0xFFFFD6E3),
    onSecondaryContainer = LightPalette.ink,
    tertiary = Nursery.mint,
    background = LightPalette.sky,
    onBackground = LightPalette.ink,
    surface = LightPalette.sky,
    onSurface = LightPalette.ink,
    surfaceVariant = Color(0xFFDDE8F7),
    onSurfaceVariant = LightPalette.muted,
    surfaceContainerLow = LightPalette.paper,
    surfaceContainer = LightPalette.paper,
    surfaceContainerHigh = LightPalette.paper,
    error = Color(0xFFE5484D),
    errorContainer = Color(0xFFFFE0E0),
    onErrorContainer = LightPalette.ink,
)

/**
 * onPrimary and onSecondary take LightPalette.ink rather than DarkPalette.ink, the same
 * onSecondary the light scheme uses. Unnamed roles fall back to darkColorScheme's defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Nursery.lilac,
    onPrimary = LightPalette.ink,
    primaryContainer = Color(0xFF4B3F8F),
    onPrimaryContainer = DarkPalette.ink,
    secondary = Nursery.bubblegum,
    onSecondary = LightPalette.ink,
    secondaryContainer = Color(0xFF5A2E44),
    onSecondaryContainer = DarkPalette.ink,
    tertiary = Nursery.mint,
    background = DarkPalette.sky,
    onBackground = DarkPalette.ink,
    surface = DarkPalette.sky,
    onSurface = DarkPalette.ink,
    surfaceVariant = Color(0xFF34314F),
    onSurfaceVariant = DarkPalette.muted,
    surfaceContainerLow = DarkPalette.paper,
    surfaceContainer = DarkPalette.paper,
    surfaceContainerHigh = DarkPalette.paper,
    error = Color(0xFFFF6B70),
    errorContainer = Color(0xFF5A2328),
    onErrorContainer = DarkPalette.ink,
)

/** Bundled Nunito at the given weight, with the variable weight axis set to match. */
private fun nunito(weight: Int) = Font(
    resId = R.font.nunito,
    weight = FontWeight(weight),
    variationSettings = FontVariation.Settings(FontVariation.weight(weight)),
)

@Composable
fun IxtedexTheme(content: @Composable () -> Unit) {
    // Read once per composition, so when the system setting flips, this recomposes and both
    // selections below switch together.
    val dark = isSystemInDarkTheme()
    // The palette and color scheme come from the same flag, so a component mixing LocalPalette
    // colors with MaterialTheme colors never sees one appearance paired with the other.
    CompositionLocalProvider(
        LocalPalette provides if (dark) DarkPalette else LightPalette,
    ) {
        MaterialTheme(
            colorScheme = if (dark) DarkColors else LightColors,
            typography = IxtedexTypography,
            content = content,
        )
    }
}
