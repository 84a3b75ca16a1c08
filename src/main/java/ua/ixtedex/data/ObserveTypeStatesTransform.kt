package ua.ixtedex.data

import com.google.firebase.firestore.snapshots
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import ua.ixtedex.domain.EventType
import ua.ixtedex.domain.TypeState

class ObserveTypeStatesTransform(
    private val repository: JournalRepository,
) {
    operator fun invoke(types: List<EventType>): Flow<List<TypeState>> {
        // With no types there are no flows to combine, so a single empty list is emitted right
        // away.
        if (types.isEmpty()) return flowOf(emptyList())
        // One live query per type; a snapshot for any type rebuilds its TypeState, and nothing is
        // emitted until every type has reported once.
        val perType = types.map { type ->
            repository.latestQuery(type.id).snapshots().map { snap ->
                TypeState(type, repository.latestAt(snap))
            }
        }
        // Merges the per-type flows into one list, kept in the order of the types
        return combine(*perType.toTypedArray()) { it.toList() }
    }
}
