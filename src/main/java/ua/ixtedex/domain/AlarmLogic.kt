/*
 * Pure time rules for per-type alerts: choosing when to fire, pushing a time out of the overnight
 * quiet window, anchoring a rule time to a day, checking whether the server has a newer event, and
 * carrying pending repeats over a snapshot refresh. The current instant and zone are always passed
 * in, so results depend only on the arguments.
 */
package ua.ixtedex.domain

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Decides when one type's alert should fire, or null when neither a due time
 * nor a repeat time is known.
 *
 * A pending repeat takes precedence over the due time. Either one is pinned to
 * "now" when it already lies in the past rather than fired retroactively.
 */
fun alarmAt(due: Instant?, repeatAt: Instant?, now: Instant): Instant? =
    when {
        // A repeat wins even when the due time is earlier: due 09:00, repeat 10:00, now 09:30
        // gives 10:00.
        repeatAt != null -> maxOf(repeatAt, now)
        // With due 08:00 and now 09:30, the result is 09:30, so the alert fires at once.
        due != null -> maxOf(due, now)
        else -> null
    }

/**
 * The window wraps past midnight, so it is tested below as two separate ranges instead of one
 * interval.
 */
private val QUIET_FROM = LocalTime.of(22, 0)

private val QUIET_UNTIL = LocalTime.of(7, 0)

/** Moves a time that falls within quiet hours (22:00–07:00 local) to the next 07:00. */
fun outsideQuietHours(at: Instant, zone: ZoneId): Instant =
    at.atZone(zone).let {
        val time = it.toLocalTime()
        when {
            // For example, 23:15 on the 5th moves to 07:00 on the 6th.
            time >= QUIET_FROM ->
                it.toLocalDate().plusDays(1).atTime(QUIET_UNTIL).atZone(zone).toInstant()
            // For example, 03:00 on the 6th moves to 07:00 the same day; exactly 07:00 is left as
            // it is.
            time < QUIET_UNTIL ->
                it.toLocalDate().atTime(QUIET_UNTIL).atZone(zone).toInstant()
            else -> at
        }
    }

/** Places [time] on the local day of [at]; if that is before [now], on the following day. */
fun atRuleTime(at: Instant, time: String, now: Instant, zone: ZoneId): Instant {
    // LocalTime.parse takes ISO text such as "08:30" and throws DateTimeParseException on anything
    // else; with() keeps the local date and the zone of at.
    val slot = at.atZone(zone).with(LocalTime.parse(time))
    // With a rule time of 08:30 and now at 09:00 the same day, the slot lands at 08:30 the next
    // day.
    return (if (slot.toInstant() < now) slot.plusDays(1) else slot).toInstant()
}

/**
 * Whether the server already knows of an event newer than the one the alert was
 * based on.
 */
fun isAlreadyDone(basedOn: Instant?, serverLatest: Instant?): Boolean =
    serverLatest != null && (basedOn == null || serverLatest.toEpochMilli() > basedOn.toEpochMilli())

/**
 * Keeps a pending repeat only for types whose last event, rule and visibility are
 * unchanged; the ids of changed types are reported as reset.
 */
fun reconcile(old: List<TypeSnapshot>, fresh: List<TypeSnapshot>): Reconciled {
    // If old holds duplicate ids, associateBy keeps the last one.
    val previous = old.associateBy(TypeSnapshot::id)
    val resetIds = mutableSetOf<String>()
    val snapshots = fresh.map { snapshot ->
        val before = previous[snapshot.id]
        when {
            // A type that was absent before starts with no pending repeat and is not reported as
            // reset.
            before == null -> snapshot.copy(repeatAtMs = null)
            // All three fields must match; a change in any one of them drops the repeat.
            before.lastEventAtMs == snapshot.lastEventAtMs &&
                before.rule == snapshot.rule &&
                before.hidden == snapshot.hidden ->
                snapshot.copy(repeatAtMs = before.repeatAtMs)
            else -> {
                resetIds += snapshot.id
                snapshot.copy(repeatAtMs = null)
            }
        }
    }
    return Reconciled(snapshots, resetIds)
}
