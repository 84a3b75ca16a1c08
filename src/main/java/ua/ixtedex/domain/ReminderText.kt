/*
 * Builds Ukrainian reminder and last-event texts from a ReminderRule and two timestamps, and picks
 * how often a reminder repeats. Day counts compare calendar dates in the given zone, while
 * interval text uses elapsed whole hours.
 */
package ua.ixtedex.domain

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/** Слово «день/дні/днів» за числом. */
fun dayWord(n: Int): String =
    when {
        // Ukrainian plural rule: 21 gives день, but 11 gives днів because the teens are excluded.
        n % 10 == 1 && n % 100 != 11 -> "день"
        // Endings 2 to 4 take дні except 12 to 14, so 22 gives дні and 12 gives днів.
        n % 10 in 2..4 && n % 100 !in 12..14 -> "дні"
        else -> "днів"
    }

/** Календарні доби від останньої події до now у заданій зоні. */
fun daysSince(
    lastEventAt: Instant,
    now: Instant,
    zone: ZoneId,
): Int =
    ChronoUnit.DAYS.between(
        lastEventAt.atZone(zone).toLocalDate(),
        now.atZone(zone).toLocalDate(),
    ).toInt()

/** Коли останній раз: "сьогодні" / "вчора" / "N днів тому" / "ще не було". */
fun sinceText(
    lastEventAt: Instant?,
    now: Instant,
    zone: ZoneId,
): String =
    if (lastEventAt == null) {
        "ще не було"
    } else {
        // Counts dates, not 24-hour spans: 23:50 yesterday to 00:10 today is 1, so вчора.
        when (val days = daysSince(lastEventAt, now, zone)) {
            0 -> "сьогодні"
            1 -> "вчора"
            else -> "$days ${dayWord(days)} тому"
        }
    }

/**
 * Текст нагадування для [rule]. Режим days — за календарними добами;
 * інакше — за кількістю годин від останньої події.
 */
fun reminderText(
    rule: ReminderRule,
    lastEventAt: Instant?,
    now: Instant,
    zone: ZoneId,
): String {
    if (lastEventAt == null) return "Ще жодного разу не відмічено"
    return when (rule) {
        is ReminderRule.Days -> {
            val days = daysSince(lastEventAt, now, zone)
            "Не було вже $days ${dayWord(days)} — зверніть увагу"
        }
        else -> {
            // toHours truncates, so 2h59m gives 2; Interval and Off both land here.
            val hours = Duration.between(lastEventAt, now).toHours()
            "Минуло $hours год від останнього разу"
        }
    }
}

/** Період повторення нагадування: раз на добу для режиму days, інакше — кожні 15 хвилин. */
fun repeatEvery(rule: ReminderRule): Duration =
    when (rule) {
        is ReminderRule.Days -> Duration.ofDays(1)
        else -> Duration.ofMinutes(15)
    }
