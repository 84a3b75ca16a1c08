package ua.ixtedex.ui.calendar

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random
import ua.ixtedex.domain.Celebration
import ua.ixtedex.ui.theme.Nursery
import ua.ixtedex.ui.theme.crayon

/**
 * Seconds of particle time that progress 0..1 maps onto. It must stay equal to DURATION_MS / 1000
 * so that particle motion ends exactly when the animation does.
 */
private const val SECONDS = 2.2f
private const val DURATION_MS = 2200
/**
 * Downward acceleration in screen fractions per second squared. Confetti uses the full value, and
 * the burst uses a quarter of it relative to the shorter side.
 */
private const val GRAVITY = 1.3f

private val CONFETTI_COLORS = listOf(
    Nursery.mint, Nursery.bubblegum, Nursery.sun,
    Nursery.lilac, Nursery.peach, Color(0xFF8CC8FF),
)

private val HEARTS = listOf("\uD83D\uDC97", "\uD83D\uDC9B", "\uD83D\uDC9C", "\uD83D\uDC9A")
private val STARS = listOf("\u2B50", "\u2728", "\u2B50", "\u2728", "\uD83C\uDF19")

/** One piece of animated confetti, bubble or glyph. */
private class Particle(
    val x: Float, // 0..1 across the screen width
    val y: Float, // 0..1 down the screen height
    val vx: Float,     // horizontal drift per second
    val vy: Float,     // vertical speed (negative = upward)
    val delay: Float,  // seconds before it appears
    val size: Float,   // dp, or sp for glyphs
    val phase: Float,  // wobble / spin offset
    val color: Color,
    val glyph: String? = null, // emoji for hearts/stars/burst, null for shapes
)

/**
 * A nursery-sticker celebration driven frame-by-frame with a single animatable progress. Renders:
 *  - an optional center crayon sticker with the celebration's text and a soft "pop";
 *  - a shower of particles (confetti / bubbles / hearts / stars / a burst of [icon], by kind).
 * One Animatable, one canvas pass; runs 2.2 s then calls [onDone].
 */
@Composable
fun CelebrationOverlay(kind: Celebration, icon: String, onDone: () -> Unit) {
    // Progress is read only inside the Canvas draw block and graphicsLayer, so each frame redraws
    // without recomposing the overlay.
    val progress = remember { Animatable(0f) }
    // With the Unit key this runs once per entry into composition. onDone fires only after
    // animateTo finishes; if the overlay leaves composition first, the coroutine is cancelled and
    // onDone is not called.
    LaunchedEffect(Unit) {
        progress.animateTo(1f, tween(DURATION_MS, easing = LinearEasing))
        onDone()
    }
    // Particles are randomized once and kept for the overlay's lifetime, so recompositions do not
    // reshuffle them mid-animation.
    val particles = remember { particles(kind, icon, Random.Default) }
    val measurer = rememberTextMeasurer()
    // Glyphs are measured once here, not on every frame in the draw pass. The list is
    // index-aligned with particles and holds null for shape particles.
    val glyphLayouts = remember(particles) {
        particles.map { p -> p.glyph?.let { measurer.measure(it, TextStyle(fontSize = p.size.sp)) } }
    }
    val bubbleFill = Nursery.paper.copy(alpha = 0.35f)

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val t = progress.value * SECONDS
            // Everything fades out in the last 20% so it eases away rather than snapping off.
            val fade = if (progress.value > 0.8f) (1f - progress.value) / 0.2f else 1f
            for (i in particles.indices) {
                val p = particles[i]
                val age = t - p.delay
                // A particle stays invisible until its delay has elapsed. Its age then counts from
                // zero, so staggered particles all follow the same motion curve.
                if (age < 0f) continue
                when (kind) {
                    Celebration.CONFETTI -> drawConfetti(p, age, fade)
                    Celebration.BUBBLES -> drawBubble(p, age, fade, bubbleFill)
                    else -> drawGlyph(kind, p, glyphLayouts[i]!!, age, fade)
                }
            }
        }

        // Big center sticker text that pops in and fades out.
        kind.text?.let { text ->
            Text(
                text = text,
                modifier = Modifier
                    .graphicsLayer {
                        val p = progress.value
                        // Pop from 0.6 up to full size; fade out at the end.
                        val pop = min(1f, p * 5f)
                        // This is a small overshoot-free ease. At p = 0.1, pop is 0.5 and scale =
                        // 0.6 + 0.25 - 0.025 = 0.825. From p = 0.2 on, pop is 1 and scale settles
                        // at 1.0.
                        val scale = 0.6f + 0.5f * pop - 0.1f * pop * pop
                        scaleX = scale; scaleY = scale
                        // The sticker fades in over the first 12.5% of progress (p * 8 reaches 1
                        // at 0.125) and fades out over the last 20%, matching the particle fade.
                        alpha = if (p > 0.8f) (1f - p) / 0.2f else min(1f, p * 8f)
                    }
                    .clip(RoundedCornerShape(50))
                    .background(Nursery.paper)
                    .border(3.dp, Nursery.sun, RoundedCornerShape(50))
                    .padding(horizontal = 28.dp, vertical = 14.dp),
                color = Nursery.ink,
                fontSize = 34.sp,
                fontFamily = crayon,
            )
        }
    }
}

private fun DrawScope.drawConfetti(p: Particle, age: Float, fade: Float) {
    // Position is a ballistic path in screen fractions. With vy = -1.5 starting from y = 1.02, at
    // age 1 the particle is at y = 1.02 - 1.5 + 0.65 = 0.17. It peaks when age = 1.5 / 1.3 ≈ 1.15
    // s and then falls.
    val x = (p.x + p.vx * age) * size.width
    val y = (p.y + p.vy * age + GRAVITY * age * age / 2f) * size.height
    val w = p.size.dp.toPx()
    // Each confetti strip is twice as wide as it is tall.
    val h = w / 2f
    // Spins at 420 degrees per second around the piece's own center, offset by its random phase.
    val angle = p.phase + age * 420f
    withTransform({ rotate(angle, pivot = Offset(x, y)) }) {
        drawRect(
            color = p.color, alpha = fade, topLeft = Offset(x - w / 2f, y - h / 2f), size = Size(w, h),
        )
    }
}

private fun DrawScope.drawBubble(p: Particle, age: Float, fade: Float, fill: Color) {
    // Bubbles rise in a straight line with a sideways sine sway of up to ±3% of the width. vx is
    // ignored.
    val dx = sin(p.phase + age * 4f) * 0.03f
    val x = (p.x + dx) * size.width
    val y = (p.y + p.vy * age) * size.height
    val r = p.size.dp.toPx()
    drawCircle(color = fill, radius = r, center = Offset(x, y), alpha = fade)
    drawCircle(color = p.color, radius = r, center = Offset(x, y), alpha = fade * 0.8f, style = Stroke(width = 2.dp.toPx()))
    // The small white dot, offset up and left by r / 2.5, gives the bubble a highlight.
    drawCircle(color = Color.White, radius = r / 4f, center = Offset(x - r / 2.5f, y - r / 2.5f), alpha = fade * 0.8f)
}

private fun DrawScope.drawGlyph(kind: Celebration, p: Particle, layout: TextLayoutResult, age: Float, fade: Float) {
    val x: Float
    val y: Float
    val a: Float
    when (kind) {
        Celebration.HEARTS -> {
            val sway = sin(p.phase + age * 3f) * 0.04f
            x = (p.x + sway) * size.width
            y = (p.y + p.vy * age) * size.height
            // Each heart fades in over its first 1/6 second.
            a = min(1f, age * 6f)
        }
        Celebration.STARS -> {
            x = p.x * size.width
            y = (p.y + p.vy * age) * size.height
            // Stars twinkle between alpha 0.1 and 1.0 at 6 radians per second, ramped in over
            // their first quarter second.
            a = (0.55f + 0.45f * sin(p.phase + age * 6f)) * min(1f, age * 4f)
        }
        else -> {
            // Burst speeds are measured against the shorter screen side.
            val reach = min(size.width, size.height)
            // Burst speeds scale by the shorter screen side, so the ring stays circular on wide or
            // tall screens.
            x = size.width * p.x + p.vx * age * reach
            y = size.height * p.y + (p.vy * age + GRAVITY * age * age / 4f) * reach
            a = 1f
        }
    }
    // Particle coordinates are glyph centers, so the layout is shifted back by half its measured
    // size.
    drawText(layout, topLeft = Offset(x - layout.size.width / 2f, y - layout.size.height / 2f), alpha = a * fade)
}

private fun particles(kind: Celebration, icon: String, r: Random): List<Particle> {
    // Gives a uniform value from a up to b.
    fun rnd(a: Float, b: Float) = a + r.nextFloat() * (b - a)
    fun phase() = rnd(0f, 2f * PI.toFloat())
    fun fromColors() = CONFETTI_COLORS[r.nextInt(CONFETTI_COLORS.size)]
    return when (kind) {
        // Seventy strips launch upward from just below the bottom edge within the middle 20% of
        // the width, then gravity pulls them back down.
        Celebration.CONFETTI -> List(70) {
            Particle(
                x = rnd(0.4f, 0.6f), y = 1.02f,
                vx = rnd(-0.45f, 0.45f), vy = rnd(-1.7f, -1.0f),
                delay = rnd(0f, 0.25f), size = rnd(7f, 12f), phase = phase(), color = fromColors(),
            )
        }
        // Bubbles start just below the bottom edge and rise at 0.35 to 0.6 screen heights per
        // second. Some may not leave the screen within the 2.2 s.
        Celebration.BUBBLES -> List(22) {
            Particle(
                x = rnd(0.05f, 0.95f), y = 1.05f,
                vx = 0f, vy = rnd(-0.6f, -0.35f),
                delay = rnd(0f, 0.7f), size = rnd(8f, 24f), phase = phase(), color = fromColors(),
            )
        }
        // Glyphs are assigned round-robin by index, so each one in the list is used about equally.
        Celebration.HEARTS -> List(16) { i ->
            Particle(
                x = rnd(0.1f, 0.9f), y = 1.05f,
                vx = 0f, vy = rnd(-0.55f, -0.35f),
                delay = rnd(0f, 0.7f), size = rnd(22f, 34f), phase = phase(), color = Color.Unspecified,
                glyph = HEARTS[i % HEARTS.size],
            )
        }
        // Stars appear scattered over the upper part of the screen and drift slowly downward at
        // 0.1 heights per second.
        Celebration.STARS -> List(18) { i ->
            Particle(
                x = rnd(0.05f, 0.95f), y = rnd(-0.05f, 0.45f),
                vx = 0f, vy = 0.1f,
                delay = rnd(0f, 0.6f), size = rnd(16f, 28f), phase = phase(), color = Color.Unspecified,
                glyph = STARS[i % STARS.size],
            )
        }
        Celebration.BURST -> List(14) { i ->
            val angle = i * 2 * PI.toFloat() / 14f + rnd(-0.15f, 0.15f)
            // A burst particle's velocity is expressed in fractions of the shorter screen side per
            // second, which drawGlyph multiplies by reach.
            val speed = rnd(0.35f, 0.6f)
            Particle(
                x = 0.5f, y = 0.45f,
                vx = cos(angle) * speed, vy = sin(angle) * speed,
                delay = 0f, size = rnd(20f, 30f), phase = 0f, color = Color.Unspecified, glyph = icon,
            )
        }
    }
}
