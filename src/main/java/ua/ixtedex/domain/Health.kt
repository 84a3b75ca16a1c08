/*
 * Stateless helpers over events, types and reminders; each takes all of its inputs as arguments,
 * so no call order or shared state matters.
 */
package ua.ixtedex.domain

import java.time.Instant

/**
 * "Health" logic — pure Kotlin, reading the existing [Event]/[DateReminder] models.
 */

/** Fever threshold, °C. */
const val FEVER_CELSIUS = 38.0

/**
 * Whether a log's numeric value counts as a fever — only temperature logs are ever
 * highlighted.
 */
fun isHigh(
    amount: Double,
    unit: String?,
): Boolean = unit == "°C" && amount >= FEVER_CELSIUS

/**
 * A history text search match: the trimmed query appears, ignoring case, in the log's
 * `note` or in its [type]'s `name`. A blank query matches nothing.
 */
fun matches(
    event: Event,
    type: EventType?,
    query: String,
): Boolean {
    val q = query.trim()
    // Without this, a query of only spaces would trim to empty and contains would match every note
    // and name.
    if (q.isEmpty()) return false
    // A null note or null type counts as no match, because of the == true comparison.
    val inNote = event.note?.contains(q, ignoreCase = true) == true
    val inTypeName = type?.name?.contains(q, ignoreCase = true) == true
    return inNote || inTypeName
}

/**
 * "Coming up": date-reminders still in the future, soonest first.
 */
fun upcoming(
    reminders: List<DateReminder>,
    now: Instant,
): List<DateReminder> = reminders.filter { it.at > now }.sortedBy { it.at }
