/*
 * Formats dates and times for Ukrainian display, using patterns that are built once and then
 * reused.
 */
package ua.ixtedex.ui.calendar

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

val UK: Locale = Locale.forLanguageTag("uk")

private val TIME = DateTimeFormatter.ofPattern("HH:mm")
/**
 * In a formatting context, MMMM gives the genitive month form, unlike the standalone name that
 * monthTitle uses.
 */
private val DAY_MONTH = DateTimeFormatter.ofPattern("d MMMM", UK)

/** "Червень 2026" — standalone month name, capitalised, uk locale. */
fun monthTitle(month: YearMonth): String {
    val name = month.month.getDisplayName(TextStyle.FULL_STANDALONE, UK)
        .replaceFirstChar { it.uppercase(Locale.ROOT) }
    return "$name ${month.year}"
}

/** "09:40" in the given zone. */
fun formatTime(instant: Instant, zone: ZoneId): String =
    instant.atZone(zone).format(TIME)

/** "23 червня". */
fun formatDay(day: LocalDate): String = day.format(DAY_MONTH)
