package ua.ixtedex.data

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector
import ua.ixtedex.domain.EventType

class EventTypesMappingCollector(
    private val collector: FlowCollector<List<EventType>>,
) : FlowCollector<QuerySnapshot> {
    /**
     * Each snapshot becomes a complete list with one EventType per document in snapshot order, so
     * an empty snapshot emits an empty list.
     */
    override suspend fun emit(value: QuerySnapshot) {
        collector.emit(value.documents.map { it.toEventType() })
    }
}
