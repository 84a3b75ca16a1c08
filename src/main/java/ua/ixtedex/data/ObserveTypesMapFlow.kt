/*
 * Wraps the upstream flow of event-type collections so that each downstream collection runs
 * through ObserveTypesMapCollector, which is handed the downstream collector.
 */
package ua.ixtedex.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ua.ixtedex.domain.EventType

class ObserveTypesMapFlow(private val flow: Flow<Collection<EventType>>) : Flow<List<EventType>> {
    /**
     * Every collect call collects the upstream flow again, so nothing is cached between
     * collectors.
     */
    override suspend fun collect(collector: FlowCollector<List<EventType>>)
        = flow.collect(ObserveTypesMapCollector(collector))
}
