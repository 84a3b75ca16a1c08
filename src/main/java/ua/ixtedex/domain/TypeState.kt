package ua.ixtedex.domain

import java.time.Instant

/** Latest known state of an event type: its type metadata plus the most recent event time (if any). */
data class TypeState(
    val type: EventType,
    val lastEventAt: Instant?,
)
