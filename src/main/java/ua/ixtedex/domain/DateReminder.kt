package ua.ixtedex.domain

import java.time.Instant

/**
 * A one-off reminder with a title at a fixed time.
 */
data class DateReminder(
    val id: String,
    val title: String,
    val at: Instant,
)
