/*
 * Chooses which incoming events from other family members to announce, pairing each with its type
 * for display.
 */
package ua.ixtedex.domain

/**
 * Pairs each newly added event with its type, keeping only events whose type has
 * [EventType.notifyFamily] set and isn't hidden, and skipping events logged by [myUid].
 */
fun familyEventsToShow(
    added: List<AddedEvent>,
    types: List<EventType>,
    myUid: String,
): List<Pair<EventType, Event>> {
    // Duplicate type ids keep the last one; events whose typeId has no entry here are dropped by
    // the lookup below.
    val byId = types.filter { it.notifyFamily && !it.hidden }.associateBy { it.id }
    return added
        .map { it.event }
        .filter { it.byUid != myUid }
        .mapNotNull { event -> byId[event.typeId]?.let { type -> type to event } }
}
