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
    // x position of an event on the chart, centred when there is a single point
    val x = { e: Event ->
        if (points.size == 1) size.width / 2f
        else inset + (size.width - 2 * inset) * (e.at.toEpochMilli() - first).toFloat() / span
    }
    // points must be non-empty, since minBy throws on an empty list; on a tie the earlier point
    // wins.
    detectTapGestures(onTap = { offset ->
        val nearest = points.minBy { abs(x(it) - offset.x) }
        onPick(nearest)
    })
}
