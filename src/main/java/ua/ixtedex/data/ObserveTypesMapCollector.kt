/*
 * Forwards each incoming collection of event types downstream as a list, keeping its order.
 */
package ua.ixtedex.data

import kotlinx.coroutines.flow.FlowCollector
import ua.ixtedex.domain.EventType

class ObserveTypesMapCollector(
    private val downstream: FlowCollector<List<EventType>>,
) : FlowCollector<Collection<EventType>> {

    override suspend fun emit(value: Collection<EventType>) {
        downstream.emit(value.toList())
    }
}
