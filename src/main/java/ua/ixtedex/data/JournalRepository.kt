/*
 * Reads and writes one family's journal in Firestore, keeping event types, events and date
 * reminders as subcollections under a single family document. The observe methods turn snapshot
 * listeners into Flows that emit again on every change, while the fetch methods do one-shot reads
 * awaited in a coroutine. A type's state pairs the type with the time of its newest event, found
 * by a shared one-document query. Writes return without waiting, except that addEvent hands back
 * the new id together with its pending write.
 */
package ua.ixtedex.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.snapshots
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await
import ua.ixtedex.domain.AddedEvent
import ua.ixtedex.domain.DateReminder
import ua.ixtedex.domain.Event
import ua.ixtedex.domain.EventType
import ua.ixtedex.domain.Role
import ua.ixtedex.domain.TypeState
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId

class JournalRepository(
    db: FirebaseFirestore,
    familyId: String,
) {
    private val family = db.collection("families").document(familyId)
    private val types = family.collection("types")
    private val events = family.collection("events")
    private val dateReminders = family.collection("reminders")

    fun observeTypes(): Flow<List<EventType>> =
        types
            .orderBy("order")
            .snapshots()
            .map { snapshot -> snapshot.documents.map { it.toEventType() } }

    /**
     * When the type list changes, flatMapLatest drops the previous per-type listeners and starts
     * new ones. An empty list returns early because combining zero flows would emit nothing.
     */
    fun observeTypeStates(): Flow<List<TypeState>> =
        observeTypes().flatMapLatest { typeList ->
            if (typeList.isEmpty()) {
                return@flatMapLatest flowOf(emptyList())
            }

            // Combine emits only once every per-type query has produced a snapshot. After that, it
            // emits the whole list again in type order whenever any single query changes.
            combine(
                typeList.map { type ->
                    latestQuery(type.id).snapshots().map { snapshot ->
                        TypeState(type = type, lastEventAt = latestAt(snapshot))
                    }
                },
            ) { states -> states.toList() }
        }

    fun observeMonth(
        month: YearMonth,
        zone: ZoneId,
    ): Flow<List<Event>> {
        // The range is half-open and uses local midnights in the given zone. It starts at the
        // first day of the month and ends at the first day of the next month, so an event exactly
        // at that next midnight belongs to the next month.
        val start = month.atDay(1).atStartOfDay(zone).toInstant()
        val end = month.plusMonths(1).atDay(1).atStartOfDay(zone).toInstant()
        return events
            .whereGreaterThanOrEqualTo("at", Timestamp(start))
            .whereLessThan("at", Timestamp(end))
            .orderBy("at")
            .snapshots()
            .map { snapshot -> snapshot.documents.map { it.toEvent() } }
    }

    /**
     * Like observeMonth, this includes from and excludes until.
     */
    suspend fun fetchRange(
        from: Instant,
        until: Instant,
    ): List<Event> {
        val snapshot =
            events
                .whereGreaterThanOrEqualTo("at", Timestamp(from))
                .whereLessThan("at", Timestamp(until))
                .orderBy("at")
                .get()
                .await()
        return snapshot.documents.map { it.toEvent() }
    }

    /**
     * This runs one extra latest-event query per type, one after another, so the cost grows with
     * the number of types.
     */
    suspend fun fetchTypeStates(): List<TypeState> {
        val snapshot = types.orderBy("order").get().await()
        return snapshot.documents
            .map { it.toEventType() }
            .map { type -> TypeState(type = type, lastEventAt = latestEventAt(type.id)) }
    }

    suspend fun fetchAddedSince(since: Instant): List<AddedEvent> {
        // Only events created strictly after `since`.
        val snapshot =
            events
                .whereGreaterThanOrEqualTo("createdAt", Timestamp(since.plusMillis(1)))
                .orderBy("createdAt")
                .get()
                .await()

        return snapshot.documents.mapNotNull { doc ->
            val createdAt = doc.getTimestamp("createdAt") ?: return@mapNotNull null
            AddedEvent(
                event = doc.toEvent(),
                createdAt = createdAt.toInstant(),
            )
        }
    }

    suspend fun latestEventAt(typeId: String): Instant? {
        val snapshot = latestQuery(typeId).get().await()
        return latestAt(snapshot)
    }

    fun addEvent(
        typeId: String,
        at: Instant,
        note: String?,
        uid: String,
        role: Role,
        amount: Double? = null,
        endAt: Instant? = null,
        unit: String? = null,
    ): EventWrite {
        // The id is generated on the client, so the caller gets it before the write reaches the
        // server.
        val ref = events.document()
        val write =
            ref.set(
                mapOf(
                    "typeId" to typeId,
                    "at" to Timestamp(at),
                    "note" to note?.takeIf { it.isNotBlank() },
                    "amount" to amount,
                    "unit" to unit,
                    "endAt" to endAt?.let { Timestamp(it) },
                    "byUid" to uid,
                    "byRole" to role.id,
                    "createdAt" to FieldValue.serverTimestamp(),
                ),
            )
        return EventWrite(id = ref.id, task = write)
    }

    fun updateEvent(event: Event) {
        // Firestore's update fails on a missing document instead of creating it. No result is
        // returned, so a failure is not reported to the caller.
        events.document(event.id).update(
            mapOf(
                "typeId" to event.typeId,
                "at" to Timestamp(event.at),
                "note" to event.note?.takeIf { it.isNotBlank() },
                "amount" to event.amount,
                "unit" to event.unit,
                "endAt" to event.endAt?.let { Timestamp(it) },
            ),
        )
    }

    fun observeTypeEvents(typeId: String): Flow<List<Event>> =
        events
            .whereEqualTo("typeId", typeId)
            .orderBy("at", Query.Direction.DESCENDING)
            .snapshots()
            .map { snapshot -> snapshot.documents.map { it.toEvent() } }

    suspend fun fetchAll(): List<Event> {
        val snapshot = events.orderBy("at", Query.Direction.DESCENDING).get().await()
        return snapshot.documents.map { it.toEvent() }
    }

    fun observeDateReminders(): Flow<List<DateReminder>> =
        dateReminders
            .orderBy("at")
            .snapshots()
            .map { snapshot -> snapshot.documents.map { it.toDateReminder() } }

    suspend fun fetchDateReminders(): List<DateReminder> {
        val snapshot = dateReminders.orderBy("at").get().await()
        return snapshot.documents.map { it.toDateReminder() }
    }

    fun saveDateReminder(
        reminder: DateReminder,
        uid: String,
    ) {
        // An empty id means a new reminder with a generated id. Otherwise set replaces the whole
        // stored document. saveType uses the same pattern.
        val ref = if (reminder.id.isEmpty()) dateReminders.document() else dateReminders.document(reminder.id)
        ref.set(
            mapOf(
                "title" to reminder.title,
                "at" to Timestamp(reminder.at),
                "byUid" to uid,
            ),
        )
    }

    fun deleteDateReminder(id: String) {
        dateReminders.document(id).delete()
    }

    fun deleteEvent(eventId: String) {
        events.document(eventId).delete()
    }

    fun saveType(type: EventType) {
        val ref = if (type.id.isEmpty()) types.document() else types.document(type.id)
        ref.set(type.toFirestore())
    }

    /**
     * Both observeTypeStates and latestEventAt use this query, which returns only the single
     * newest event of the type.
     */
    internal fun latestQuery(typeId: String) =
        events
            .whereEqualTo("typeId", typeId)
            .orderBy("at", Query.Direction.DESCENDING)
            .limit(1)

    /**
     * This returns null when the type has no events or the newest event has no at timestamp.
     */
    internal fun latestAt(snapshot: QuerySnapshot): Instant? =
        snapshot.documents
            .firstOrNull()
            ?.getTimestamp("at")
            ?.toInstant()
}
