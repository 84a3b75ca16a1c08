/*
 * Maps each incoming snapshot to a list of events, one per document, then emits that list
 * reversed.
 */
package ua.ixtedex.data

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector
import ua.ixtedex.domain.Event

class TypeEventsMappedCollector(
    private val downstream: FlowCollector<List<Event>>,
) : FlowCollector<QuerySnapshot?> {

    override suspend fun emit(value: QuerySnapshot?) {
        // Documents A, B, C yield events for C, B, A; a null snapshot throws NullPointerException.
        downstream.emit(value!!.documents.map { it.toEvent() }.reversed())
    }
}
