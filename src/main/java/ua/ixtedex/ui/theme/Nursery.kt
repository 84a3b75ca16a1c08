/*
 * Exposes nursery colours to composables: theme-dependent ones are read from LocalPalette, sticker
 * colours are constants, and contentOn takes the light palette's ink above luminance 0.25, else
 * the dark palette's.
 */
package ua.ixtedex.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/**
 * The nursery colours: theme-dependent ones read from the current [NurseryPalette], and fixed
 * sticker colours.
 */
object Nursery {
    /**
     * Each getter reads LocalPalette.current anew, so a palette change shows on the next
     * recomposition.
     */
    val sky: Color @Composable @ReadOnlyComposable get() = LocalPalette.current.sky
    val ink: Color @Composable @ReadOnlyComposable get() = LocalPalette.current.ink
    val paper: Color @Composable @ReadOnlyComposable get() = LocalPalette.current.paper
    val muted: Color @Composable @ReadOnlyComposable get() = LocalPalette.current.muted

    /** The series colour for charts. */
    val chart: Color @Composable @ReadOnlyComposable get() = LocalPalette.current.chart

    /**
     * These colours stay the same under every palette.
     */
    val sun = Color(0xFFFFC93C)
    val bubblegum = Color(0xFFFF8FB1)
    val mint = Color(0xFF7FDCC0)
    val lilac = Color(0xFFB5A4FF)
    val peach = Color(0xFFFFB38A)
    /**
     * sticker(order) indexes this list with mod, so order 6 gives mint again and order -1 gives
     * the last entry.
     */
    private val stickers = listOf(mint, bubblegum, sun, lilac, peach, Color(0xFF8CC8FF))

    /** A sticker colour by order, cycling through the stickers. */
    fun sticker(order: Int): Color = stickers[order.mod(stickers.size)]

    /** The ink colour that reads on the given background. */
    fun contentOn(background: Color): Color =
        (if (background.luminance() > 0.25f) LightPalette else DarkPalette).ink
}
