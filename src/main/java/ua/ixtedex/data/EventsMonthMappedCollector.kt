/*
 * Maps each incoming snapshot to one list of events, one per document, in snapshot order.
 */
package ua.ixtedex.data

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector
import ua.ixtedex.domain.Event

class EventsMonthMappedCollector(
    private val downstream: FlowCollector<List<Event>>,
) : FlowCollector<QuerySnapshot?> {

    override suspend fun emit(value: QuerySnapshot?) {
        // A null snapshot throws NullPointerException; an empty one emits an empty list.
        downstream.emit(value!!.documents.map { it.toEvent() })
    }
}
