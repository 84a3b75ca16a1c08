/*
 * Calendar helpers for the month view: laying out a Monday-first grid of days, picking which type
 * icons to show in a day cell, and choosing the default time for a new event.
 */
package ua.ixtedex.domain

import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

/** The cells of a month grid in Mon–Sun weeks; cells before and after the month are null. */
fun monthCells(month: YearMonth): List<LocalDate?> {
    // March 2024 starts on a Friday (value 5), which gives 4 leading nulls.
    val leadingGaps = month.atDay(1).dayOfWeek.value - 1 // Mon=1 … Sun=7
    val days = (1..month.lengthOfMonth()).map(month::atDay)
    // The outer % 7 turns a full week of padding into 0: for March 2024, 4 + 31 = 35, 35 % 7 = 0,
    // 7 - 0 = 7, and 7 % 7 = 0.
    val trailingGaps = (7 - (leadingGaps + days.size) % 7) % 7
    return List(leadingGaps) { null } + days + List(trailingGaps) { null }
}

/**
 * Icons of the types that have events on the day, in type order, at most [max].
 *
 * Extra counts the icons that did not fit.
 */
fun dayIcons(dayEvents: List<Event>, types: List<EventType>, max: Int = 3): DayIcons {
    // A set, so several events of one type give a single icon.
    val wanted = dayEvents.map(Event::typeId).toSet()
    val icons = types
        .sortedBy(EventType::order)
        .filter { it.id in wanted }
        .map(EventType::icon)
    // With 5 matching icons and max 3, three are shown and extra is 2; with fewer icons than max,
    // extra is 0.
    return DayIcons(icons.take(max), (icons.size - max).coerceAtLeast(0))
}

/**
 * Default time for a new event on the selected day: the current minute for today,
 * otherwise noon.
 */
fun defaultEventTime(day: LocalDate, now: ZonedDateTime): LocalTime =
    if (day == now.toLocalDate()) now.toLocalTime().truncatedTo(ChronoUnit.MINUTES)
    else LocalTime.NOON
