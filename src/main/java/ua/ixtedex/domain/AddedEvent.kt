/*
 * Immutable record pairing an event with the instant it was created.
 */
package ua.ixtedex.domain

import java.time.Instant

data class AddedEvent(
    val event: Event,
    val createdAt: Instant,
)
