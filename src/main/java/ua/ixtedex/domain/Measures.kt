/*
 * Turns user text into positive amounts and renders amounts, units and durations for display. It
 * also derives the time figures that the summary and table need. Units fall back from the event to
 * the first entry of its type's comma-separated template, parsed by parseTags. Event.duration
 * measures closed periods. totalDuration and dayValues aggregate them per local date in a
 * caller-supplied zone. effectAfter finds the gap to the first later event of an effect type, and
 * effectText renders that gap coarsely.
 */
package ua.ixtedex.domain

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId

/**
 * Числовое значение: "250", "250.5", "  250 ,5 " → число; пусто или ≤ 0 → null.
 */
fun parseAmount(text: String): Double? =
    text.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 }

/** Округление до 2 знаков, без хвостовых нулей, с запятой: 250.0 → "250", 0.25 → "0,25". */
fun formatAmount(amount: Double): String =
    BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP)
        .stripTrailingZeros().toPlainString()
        .replace('.', ',')

/** Варианты единиц типа из его строки-шаблона. */
fun unitsOf(type: EventType): List<String> = type.unit?.let(::parseTags).orEmpty()

/**
 * Единица, с которой событие показывается в сводке/таблице: своя, иначе первая единица типа.
 */
fun eventUnit(event: Event, type: EventType?): String? {
    // The event's own unit wins. Otherwise the first template entry is used, e.g. template "мл, г"
    // gives "мл". Null results when the type or its template is absent.
    val unit = event.unit
    if (unit != null) return unit
    return type?.let(::unitsOf)?.firstOrNull()
}

/** "250 мл" / "36" (без единицы). */
fun amountText(amount: Double, unit: String?): String =
    listOfNotNull(formatAmount(amount), unit).joinToString(" ")

/** Текст длительности: "1 год 30 хв", "45 хв" (только часы — без хвоста) — для таблицы. */
fun durationText(duration: Duration): String {
    // toHours is the whole-hour total and can exceed 24, while toMinutesPart is the 0–59
    // remainder. For example, 90 min gives "1 год 30 хв" and 120 min gives "2 год".
    val hours = duration.toHours()
    val minutes = duration.toMinutesPart()
    return listOf(
        hours.takeIf { it > 0 }?.let { "$it год" },
        // при нулевых часах минуты показываются всегда, даже "0 хв"
        minutes.takeIf { it > 0 || hours == 0L }?.let { "$it хв" },
    ).filterNotNull().joinToString(" ")
}

/**
 * Ближайший момент endTime строго после стартовой отметки: в тот же день или на следующий.
 */
fun endAfter(start: Instant, endTime: LocalTime, zone: ZoneId): Instant {
    // The end time is first placed on the start's local date and pushed one day if it is not
    // strictly later. A 23:00 start with end 07:00 gives 07:00 next day. A 07:00 start with end
    // 07:00 also gives the next day.
    val zoned = start.atZone(zone)
    val sameDay = zoned.toLocalDate().atTime(endTime).atZone(zone)
    val end = if (sameDay.isAfter(zoned)) sameDay else sameDay.plusDays(1)
    return end.toInstant()
}

/** Длительность периода события, null если он не закрыт. */
fun Event.duration(): Duration? = endAt?.let { Duration.between(at, it) }

/** Суммарное время по списку периодов. */
fun totalDuration(events: List<Event>): Duration =
    events.mapNotNull(Event::duration).fold(Duration.ZERO, Duration::plus)

/**
 * Время до первого события эффекта после [event].
 * Событие эффекта должно быть строго после источника.
 */
fun effectAfter(event: Event, events: List<Event>, effectTypeId: String): Duration? =
    events
        .filter { it.typeId == effectTypeId && it.at > event.at }
        .minByOrNull(Event::at)
        ?.let { Duration.between(event.at, it.at) }

/** Длительность эффекта для короткой пометки: "через 40 хв" / "через 3 год" / "через 2 дні". */
fun effectText(duration: Duration): String {
    val hours = duration.toHours()
    return when {
        // This branch covers anything under one hour, counted in whole minutes.
        hours < 1 -> "через ${duration.toMinutes()} хв"
        hours < 48 -> "через $hours год"
        else -> {
            // Integer division truncates, so 47 h stays "через 47 год" while 50 h becomes 2 days.
            val days = (hours / 24).toInt()
            "через $days ${dayWord(days)}"
        }
    }
}

/** Количество событий (для hasEnd — часы в долях: 1 год 30 хв → 1.5) по дням месяца ([month]). */
fun dayValues(
    events: List<Event>,
    type: EventType,
    month: YearMonth,
    zone: ZoneId,
): List<Double> {
    // Events are grouped by the local date of their start. A period that crosses midnight
    // therefore counts wholly on its start day.
    val byDay = events
        .filter { it.typeId == type.id }
        .groupBy { it.at.atZone(zone).toLocalDate() }
    // There is one value per day of the month, with index 0 for day 1. Days without events give
    // 0.0.
    return (1..month.lengthOfMonth()).map { day ->
        val list = byDay[month.atDay(day)].orEmpty()
        // Only closed periods add minutes, e.g. 90 min becomes 1.5. Other types count events.
        if (type.hasEnd) totalDuration(list).toMinutes() / 60.0 else list.size.toDouble()
    }
}
