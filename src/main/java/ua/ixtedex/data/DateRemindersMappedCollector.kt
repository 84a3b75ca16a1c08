/*
 * Forwards each incoming snapshot downstream as one list of reminders, one per document, keeping
 * the snapshot's document order.
 */
package ua.ixtedex.data

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector
import ua.ixtedex.domain.DateReminder

class DateRemindersMappedCollector(
    private val downstream: FlowCollector<List<DateReminder>>,
) : FlowCollector<QuerySnapshot?> {

    override suspend fun emit(value: QuerySnapshot?) {
        // A null snapshot throws NullPointerException here, ending collection; an empty snapshot
        // emits an empty list.
        downstream.emit(value!!.documents.map { it.toDateReminder() })
    }
}
