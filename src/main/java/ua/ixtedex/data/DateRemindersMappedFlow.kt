/*
 * Adapts a flow of Firestore query snapshots into a flow of date reminder lists, with the mapping
 * done by a wrapping collector.
 */
package ua.ixtedex.data

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ua.ixtedex.domain.DateReminder

class DateRemindersMappedFlow(
    private val source: Flow<QuerySnapshot?>,
) : Flow<List<DateReminder>> {
    override suspend fun collect(collector: FlowCollector<List<DateReminder>>) {
        // Each collect call collects the source afresh, so collectors share no state.
        source.collect(DateRemindersMappedCollector(collector))
    }
}
