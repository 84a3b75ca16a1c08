package ua.ixtedex.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The theme-dependent nursery colours, read through [Nursery].
 */
class NurseryPalette(
    val sky: Color,
    val ink: Color,
    val paper: Color,
    val muted: Color,
    /** The series colour for charts. */
    val chart: Color,
)
