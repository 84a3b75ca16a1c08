/*
 * Builds widget lines from snapshots, dropping hidden types and those whose rule is not day-based.
 */
package ua.ixtedex.domain

import java.time.Instant
import java.time.ZoneId

/** Lines for the widget: visible day-interval types with the time since their last event. */
fun widgetLines(
    types: List<TypeSnapshot>,
    now: Instant,
    zone: ZoneId,
): List<WidgetLine> = types
    .filter { !it.hidden && it.rule is ReminderRule.Days }
    .map { snapshot ->
        val last = snapshot.lastEventAtMs?.let(Instant::ofEpochMilli)
        // A type is never overdue without an event; with a 3-day rule, exactly 3 elapsed days
        // already counts.
        val overdue = last != null && daysSince(last, now, zone) >= (snapshot.rule as ReminderRule.Days).days
        WidgetLine("${snapshot.icon} ${snapshot.name}: ${sinceText(last, now, zone)}", overdue)
    }
