package ua.ixtedex.ui.calendar

import androidx.compose.ui.graphics.Color

/** One animated particle. */
private class Particle(
    val x: Float,
    val y: Float,
    val vx: Float,
    val vy: Float,
    val delay: Float,
    val size: Float,
    val phase: Float,
    val color: Color,
    val glyph: String,
)
