/*
 * Renders a scrollable month calendar in Compose. MonthGrid groups events by their local date in
 * `zone` and draws a header with previous/next buttons and weekday labels. It then lays out
 * `monthCells` in rows of seven inside an AnimatedContent that slides according to month order.
 * Each non-null cell becomes a DayCell, which picks a fill colour by priority, bounces on
 * selection and shows the icons from `dayIcons` as tilted Sticker discs plus an overflow count.
 * The month itself is not held here: buttons and swipes only call `onPrev`/`onNext`, and the
 * caller must pass the new `month` back in.
 */
package ua.ixtedex.ui.calendar

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import ua.ixtedex.domain.Event
import ua.ixtedex.domain.EventType
import ua.ixtedex.domain.dayIcons
import ua.ixtedex.domain.monthCells
import ua.ixtedex.ui.theme.Nursery
import ua.ixtedex.ui.theme.crayon

/**
 * Compared against the summed drag amounts, which detectHorizontalDragGestures reports in pixels,
 * so the threshold does not scale with screen density.
 */
private const val SWIPE_PX = 120f // finger travel that commits a month flip
/**
 * One label per grid column; the order must match the column order of the rows built from
 * `monthCells`, since nothing here ties a label to a date.
 */
private val WEEKDAYS = listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Нд")

// tilts cycled across a day's stickers
private val STICKER_TILT = listOf(-8f, 6f, -3f)

/**
 * The whole month as a grid with a weekday header. A horizontal drag past
 * [SWIPE_PX] flips to the previous/next month with a directional horizontal slide.
 */
@Composable
fun MonthGrid(
    month: YearMonth,
    selectedDay: LocalDate,
    today: LocalDate,
    events: List<Event>,
    types: List<EventType>,
    zone: ZoneId,
    onDayClick: (LocalDate) -> Unit,
    onPrev: () -> Unit,
    onNext: () -> Unit,
) {
    // Keys are calendar dates in `zone`, so they compare equal to the LocalDate cells looked up
    // below. An instant late in the evening can fall on a different day in another zone. Days
    // without events have no key, which is why the lookup uses `orEmpty()`.
    val byDay = events.groupBy { it.at.atZone(zone).toLocalDate() }
    // Accumulates the current gesture's horizontal travel. It is a plain variable, not Compose
    // state, so changing it never triggers recomposition.
    var drag = 0f

    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(32.dp))
            .background(Nursery.paper)
            .border(3.dp, Nursery.lilac, RoundedCornerShape(32.dp))
            .padding(horizontal = 8.dp, vertical = 12.dp)
            // swipe the grid itself to change month
            .pointerInput(month) {
                // The block is keyed on `month`, so the detector restarts whenever the month
                // changes. Travel is totalled and judged only when the finger lifts. For example,
                // -150 px calls onNext, +130 px calls onPrev, and -100 px does nothing.
                detectHorizontalDragGestures(
                    onDragStart = { drag = 0f },
                    onDragEnd = {
                        when {
                            drag < -SWIPE_PX -> onNext()
                            drag > SWIPE_PX -> onPrev()
                        }
                    },
                ) { _, amount -> drag += amount }
            },
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RoundButton("‹", Nursery.lilac, onPrev)
            Text(
                monthTitle(month),
                Modifier.weight(1f),
                style = MaterialTheme.typography.headlineMedium,
                textAlign = TextAlign.Center,
            )
            RoundButton("›", Nursery.lilac, onNext)
        }
        Row(Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 4.dp), verticalAlignment = Alignment.Top) {
            // Indices 5 and 6, the last two columns, get the weekend colour.
            WEEKDAYS.forEachIndexed { i, d ->
                Text(
                    d,
                    Modifier.weight(1f),
                    color = if (i >= 5) Nursery.bubblegum else Nursery.muted,
                    style = MaterialTheme.typography.labelMedium,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // YearMonth ordering picks the direction. Moving to a later month gives dir = 1, so the
        // new grid enters from the right (+width) and the old one leaves to the left (-width).
        // Moving to an earlier month mirrors this.
        AnimatedContent(
            targetState = month,
            transitionSpec = {
                val dir = if (targetState > initialState) 1 else -1
                slideInHorizontally { it * dir } togetherWith slideOutHorizontally { -it * dir }
            },
            label = "month",
        ) { shown ->
            Column {
                monthCells(shown).chunked(7).forEach { week ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                        week.forEach { day ->
                            Box(
                                Modifier.weight(1f).aspectRatio(0.72f),
                                contentAlignment = Alignment.TopCenter,
                            ) {
                                // Null cells still keep their weighted Box, so the empty slot
                                // holds its column and later dates stay under the right weekday.
                                if (day != null) {
                                    // Remembering the lambda per `onDayClick` and `day` hands
                                    // DayCell the same click function across recompositions
                                    // instead of a fresh one each time.
                                    DayCell(
                                        day = day,
                                        selected = day == selectedDay,
                                        isToday = day == today,
                                        events = byDay[day].orEmpty(),
                                        types = types,
                                        onClick = remember(onDayClick, day) { { onDayClick(day) } },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun DayCell(
    day: LocalDate,
    selected: Boolean,
    isToday: Boolean,
    events: List<Event>,
    types: List<EventType>,
    onClick: () -> Unit,
) {
    // A damping ratio of 0.5 lets the spring overshoot past 1.12 before settling, which gives the
    // bounce. Deselecting springs back to 1.
    val bounce by animateFloatAsState(if (selected) 1.12f else 1f, spring(dampingRatio = 0.5f), label = "bounce")
    val icons = dayIcons(events, types)

    // The first matching case wins. For example, today's date while selected is filled bubblegum,
    // not sun, and a day with events only gets sky when it is neither selected nor today.
    val fill = when {
        selected -> Nursery.bubblegum
        isToday -> Nursery.sun
        events.isNotEmpty() -> Nursery.sky
        else -> Color.Transparent
    }
    // A transparent fill keeps the default ink. Any solid fill asks `contentOn` for the text
    // colour to use on it.
    val ink = if (fill.alpha == 0f) Nursery.ink else Nursery.contentOn(fill)

    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(top = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .size(36.dp)
                .scale(bounce)
                .clip(CircleShape)
                .background(fill),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                day.dayOfMonth.toString(),
                color = ink,
                fontSize = 17.sp,
                fontFamily = crayon,
            )
        }
        // a row of stickers, slightly overlapping
        Row(
            Modifier.height(22.dp).padding(top = 3.dp),
            horizontalArrangement = Arrangement.spacedBy((-5).dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Colour comes from the `order` of the first type whose icon matches, falling back to
            // the position `i` when none does. Tilt cycles through three angles, so the fourth
            // sticker reuses the first tilt.
            icons.icons.forEachIndexed { i, ic ->
                val order = types.firstOrNull { it.icon == ic }?.order ?: i
                Sticker(ic, Nursery.sticker(order), 19.dp, STICKER_TILT[i % STICKER_TILT.size])
            }
            // `extra` counts events whose icons `dayIcons` did not include. A count of 3 shows
            // "+3".
            if (icons.extra > 0) {
                Text(
                    "+${icons.extra}",
                    Modifier.padding(start = 6.dp),
                    color = Nursery.muted,
                    fontSize = 10.sp,
                )
            }
        }
    }
}

/** A tiny sticker: icon on a paper-white rim over a colour disc, tilted. */
@Composable
fun Sticker(icon: String, color: Color, size: Dp, tilt: Float = 0f) {
    // The two clips with padding between them make the rim: the outer circle paints paper, and the
    // inner circle, inset 1.5 dp, paints the colour disc.
    Box(
        Modifier
            .size(size)
            .rotate(tilt)
            .clip(CircleShape)
            .background(Nursery.paper)
            .padding(1.5.dp)
            .clip(CircleShape)
            .background(color),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph size follows the disc size. A 19 dp sticker gives 19 × 0.55 = 10.45 sp.
        Text(icon, fontSize = (size.value * 0.55f).sp)
    }
}

@Composable
fun RoundButton(text: String, color: Color, onClick: () -> Unit) {
    // The clip comes before `clickable`, so the touch ripple stays inside the 40 dp circle.
    Box(
        Modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(color)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = Nursery.contentOn(color),
            fontSize = 22.sp,
            fontFamily = crayon,
        )
    }
}
