/*
 * Adapts a flow of Firestore query snapshots into a flow of event lists, each in reversed document
 * order.
 */
package ua.ixtedex.data

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ua.ixtedex.domain.Event

class TypeEventsMappedFlow(
    private val source: Flow<QuerySnapshot?>,
) : Flow<List<Event>> {
    override suspend fun collect(collector: FlowCollector<List<Event>>) {
        // Every collection of this flow collects the source again with a new collector.
        source.collect(TypeEventsMappedCollector(collector))
    }
}
