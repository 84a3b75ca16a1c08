/*
 * Computes when a type's reminder is next due from its rule, last event, current time and zone.
 * Interval rules add hours to the last event and return null with no last event. They also return
 * null past the course end, which inCourse checks. Days rules anchor on calendar dates at a fixed
 * local time through nextDueAt.
 */
package ua.ixtedex.domain

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * "Наступний раз" — рахується з останньої події; без правила — null.
 */
fun nextDue(rule: ReminderRule, lastEventAt: Instant?, now: Instant, zone: ZoneId): Instant? =
    when (rule) {
        // Off never yields a reminder.
        ReminderRule.Off -> null
        is ReminderRule.Interval -> lastEventAt
            ?.plus(Duration.ofHours(rule.hours.toLong()))
            ?.takeIf { inCourse(rule, it, zone) }
        is ReminderRule.Days -> {
            // LocalTime.parse expects ISO form like "10:00" and throws on malformed text.
            val time = LocalTime.parse(rule.time)
            if (lastEventAt != null) {
                // Від останньої події: день події + N днів — навіть якщо слот уже пройшов.
                val base = lastEventAt.atZone(zone).toLocalDate()
                // For example, an event on the 5th with days = 3 gives the 8th at the slot time,
                // even if that is already past.
                nextDueAt(time, zone, base.plusDays(rule.days.toLong()))
            } else {
                // Ще ніколи: сьогодні, якщо слот ще попереду, інакше завтра.
                val today = now.atZone(zone).toLocalDate()
                val candidate = nextDueAt(time, zone, today)
                // If the slot is at 10:00 and now is 11:00, the result is tomorrow. Exactly at the
                // slot keeps today, because isBefore is strict.
                if (candidate.isBefore(now)) nextDueAt(time, zone, today.plusDays(1)) else candidate
            }
        }
    }

/**
 * ZonedDateTime.of shifts times inside a DST gap forward and picks the earlier offset in an
 * overlap.
 */
private fun nextDueAt(time: LocalTime, zone: ZoneId, date: LocalDate) =
    ZonedDateTime.of(date, time, zone).toInstant()

/**
 * Чи лежить момент у межах курсу (включно з кінцевим днем). Для правил,
 * що не є інтервалом, і для інтервалу без кінця курсу — завжди true.
 */
fun inCourse(rule: ReminderRule, at: Instant, zone: ZoneId): Boolean {
    val interval = rule as? ReminderRule.Interval ?: return true
    val courseEnd = interval.until?.let {
        // An ISO date D becomes the start of D+1, so the whole of day D stays inside the course.
        LocalDate.parse(it).plusDays(1).atStartOfDay(zone).toInstant()
    } ?: return true // без кінця курсу — обривати нікуди
    // The comparison is strict, so midnight after the end day is already outside the course.
    return at < courseEnd
}
