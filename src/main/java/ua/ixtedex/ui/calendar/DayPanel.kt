/*
 * Renders one calendar day and a strip of upcoming per-type reminders with Compose. DayPanel lays
 * out the day header, that day's date reminders, daily duration totals per type, and then one
 * clickable card per event. For events whose type names an effect type, effectLine builds an extra
 * line about that effect. NextReminders asks nextDue for each visible type and shows the results
 * as chips in time order. Every Instant is turned into a local date or time through the zone
 * passed in, so headers, chips and times all use the same zone.
 */
package ua.ixtedex.ui.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import ua.ixtedex.domain.DateReminder
import ua.ixtedex.domain.Event
import ua.ixtedex.domain.EventType
import ua.ixtedex.domain.ReminderRule
import ua.ixtedex.domain.Role
import ua.ixtedex.domain.TypeState
import ua.ixtedex.domain.amountText
import ua.ixtedex.domain.durationText
import ua.ixtedex.domain.duration
import ua.ixtedex.domain.effectAfter
import ua.ixtedex.domain.effectText
import ua.ixtedex.domain.eventUnit
import ua.ixtedex.domain.isHigh
import ua.ixtedex.domain.nextDue
import ua.ixtedex.domain.totalDuration
import ua.ixtedex.ui.theme.Nursery
import ua.ixtedex.ui.theme.crayon

/**
 * The events and reminders are shown exactly as given, with no filtering by day. monthEvents is
 * only used to look for effects after an event, and lastEventAt gives a type id's latest event
 * time, or null.
 */
@Composable
fun DayPanel(
    day: LocalDate,
    today: LocalDate,
    events: List<Event>,
    reminders: List<DateReminder>,
    typesById: Map<String, EventType>,
    zone: ZoneId,
    monthEvents: List<Event>,
    lastEventAt: (String) -> Instant?,
    onEventClick: (Event) -> Unit,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The "today" prefix appears only when the LocalDate values are equal.
        Text(
            if (day == today) "Сьогодні, ${formatDay(day)}" else formatDay(day),
            style = MaterialTheme.typography.headlineSmall,
        )

        reminders.forEach { r ->
            Text(
                "🔔 ${formatTime(r.at, zone)} ${r.title}",
                style = MaterialTheme.typography.titleSmall,
            )
        }

        // The hint shows only when there are no events; any reminders above it still render.
        if (events.isEmpty()) {
            Text("Торкніться дня в календарі, щоб записати подію.", color = Nursery.muted)
        }

        // groupBy keeps type ids in first-seen order, and a type id missing from typesById gets no
        // total line.
        val grouped = events.groupBy { it.typeId }
        grouped.forEach { (typeId, list) ->
            val t = typesById[typeId] ?: return@forEach
            val dur = totalDuration(list)
            // A total appears only for types with an end and a nonzero sum; for example, two
            // 45-minute events give one line whose text durationText builds from 90 minutes.
            if (t.hasEnd && !dur.isZero) {
                Text(
                    "${t.icon} ${t.name} за добу: ${durationText(dur)}",
                    style = MaterialTheme.typography.titleSmall,
                )
            }
        }

        // Cards are ordered by start instant, and sortedBy is stable, so equal starts keep their
        // input order.
        events.sortedBy { it.at }.forEach { e ->
            val t = typesById[e.typeId]
            val unit = eventUnit(e, t)
            // The flag is false when there is no amount; otherwise isHigh decides using the unit
            // that eventUnit resolves, even when the type is null.
            val high = e.amount?.let { isHigh(it, unit) } ?: false
            // The effect line is only computed when the event's type names an effect type; if that
            // id is missing from typesById, effectLine gets null and returns null.
            val effect = t?.effectTypeId?.let { eid ->
                effectLine(e, monthEvents, typesById[eid], lastEventAt(eid))
            }
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(Nursery.paper)
                    .clickable { onEventClick(e) }
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // An unknown type falls back to an empty icon and the sticker colour for order 0.
                Sticker(
                    icon = t?.icon ?: "",
                    color = Nursery.sticker(t?.order ?: 0),
                    size = 40.dp,
                )
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The dash and end time are added only when endAt is set.
                        val end = e.endAt?.let { "–${formatTime(it, zone)}" } ?: ""
                        Text("${formatTime(e.at, zone)}$end", fontSize = 20.sp, fontFamily = crayon)
                        Text(t?.name ?: "", style = MaterialTheme.typography.titleSmall)
                        e.amount?.let {
                            Text(
                                amountText(it, unit),
                                style = MaterialTheme.typography.titleSmall,
                                color = if (high) MaterialTheme.colorScheme.error else Color.Unspecified,
                            )
                        }
                    }
                    if (high) Text("висока", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                    // listOfNotNull drops whatever is missing, and the rest show in a fixed order:
                    // duration, note, effect.
                    listOfNotNull(e.duration()?.let(::durationText), e.note, effect).forEach {
                        Text(it, color = Nursery.muted, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                RolePill(e.byRole)
            }
        }
    }
}

// Text about the effect type after this event, or null when there is nothing to show.
private fun effectLine(event: Event, monthEvents: List<Event>, effectType: EventType?, effectLastAt: Instant?): String? {
    // Without an effect type there is nothing to compare against.
    if (effectType == null) return null
    val after = effectAfter(event, monthEvents, effectType.id)
    return when {
        after != null -> "${effectType.icon} ${effectText(after)}"
        // "Not yet" is shown only if the effect type never occurred or last occurred no later than
        // this event. If it occurred later but effectAfter found nothing in monthEvents, the
        // result is null, so no misleading text is shown.
        effectLastAt == null || effectLastAt <= event.at -> "${effectType.icon} ще не було"
        else -> null
    }
}

@Composable
private fun RolePill(role: Role) {
    // MAMA gets bubblegum and every other role gets lilac; contentOn picks a text colour for that
    // background.
    val bg = if (role == Role.MAMA) Nursery.bubblegum else Nursery.lilac
    Text(
        role.label,
        Modifier.clip(RoundedCornerShape(50)).background(bg).padding(horizontal = 10.dp, vertical = 4.dp),
        color = Nursery.contentOn(bg),
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Shows each visible type's next due time as a chip, with overdue chips highlighted.
 */
@Composable
fun NextReminders(typeStates: List<TypeState>, now: Instant, zone: ZoneId) {
    /* Hidden types and types with reminders off are skipped completely. */
    val upcoming = typeStates
        .filter { !it.type.hidden && it.type.rule != ReminderRule.Off }
        .mapNotNull { ts ->
            nextDue(ts.type.rule, ts.lastEventAt, now, zone)?.let { ts.type to it }
        }
        .sortedBy { it.second }
    // When nothing is due, nothing renders, not even the heading.
    if (upcoming.isEmpty()) return

    // Today is taken in the same zone as each chip's day, so the two can be compared directly.
    val today = now.atZone(zone).toLocalDate()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Наступні нагадування", style = MaterialTheme.typography.headlineSmall)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            upcoming.forEach { (t, at) ->
                val overdue = at <= now
                val day = at.atZone(zone).toLocalDate()
                // The date prefix is left out for today; a chip due tomorrow reads as the
                // formatted day, then "о" and the time.
                val prefix = if (day == today) "" else formatDay(day) + " "
                // Overdue chips use the theme's error colour, and their text colour follows from
                // contentOn.
                val bg = if (overdue) MaterialTheme.colorScheme.error else Nursery.paper
                Row(
                    Modifier.clip(RoundedCornerShape(50)).background(bg)
                        .padding(start = 4.dp, top = 4.dp, end = 12.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Sticker(icon = t.icon, color = Nursery.sticker(t.order), size = 28.dp)
                    Text(
                        "${prefix}о ${formatTime(at, zone)}",
                        color = Nursery.contentOn(bg),
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
    }
}
