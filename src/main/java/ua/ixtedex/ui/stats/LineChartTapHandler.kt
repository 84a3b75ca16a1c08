/*
 * Builds a pointer-input handler that reports, for each tap, the chart event drawn horizontally
 * closest to it.
 */
package ua.ixtedex.ui.stats

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.unit.dp
import ua.ixtedex.domain.Event
import kotlin.math.abs

/** Picks the point whose x position is nearest the tapped x. */
fun lineChartTapHandler(
    onPick: (Event) -> Unit,
    points: List<Event>,
    first: Long,
    span: Long,
): PointerInputEventHandler = PointerInputEventHandler {
    // Points are spread between 12 dp margins. For example, with a width of 224 px and an inset of
    // 12 px, an event halfway through span lands at 12 + 200 × 0.5 = 112 px.
    val inset = 12.dp.toPx()
    val x = { e: Event -> chartX(e, points, first, span, size.width.toFloat(), inset) }
    // points must be non-empty, since minBy throws on an empty list; on a tie the earlier point
    // wins.
    detectTapGestures(onTap = { offset ->
        val nearest = points.minBy { abs(x(it) - offset.x) }
        onPick(nearest)
    })
}

/** x position of an event on a chart [width] wide with [inset] margins, centred when there is a single point. */
internal fun chartX(e: Event, points: List<Event>, first: Long, span: Long, width: Float, inset: Float): Float =
    if (points.size == 1) width / 2f
    else inset + (width - 2 * inset) * (e.at.toEpochMilli() - first).toFloat() / span
