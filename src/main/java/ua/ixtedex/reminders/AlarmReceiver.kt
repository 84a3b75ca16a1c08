/*
 * Runs the lookup off the main thread through goAsyncIO, and does nothing when no stored state
 * exists. The query result, whether success or failure, goes to Reminders.onAlarm along with the
 * basedOnMs from the scheduling intent.
 */
package ua.ixtedex.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.withTimeout
import ua.ixtedex.data.JournalRepository

// A type's reminder alarm fires here: look up the type's latest event (bounded by
// a timeout) and hand it to Reminders together with the event the alarm was based on.
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        val typeId = intent.getStringExtra(EXTRA_TYPE_ID) ?: return
        // -1 marks an alarm scheduled without a previous event.
        val basedOnMs = intent.getLongExtra(EXTRA_BASED_ON, -1L).takeIf { it >= 0L }
        val app = context.app
        goAsyncIO {
            val state = app.store.read() ?: return@goAsyncIO
            val latest =
                runCatching {
                    withTimeout(SERVER_TIMEOUT_MS) {
                        JournalRepository(app.db, state.familyId).latestEventAt(typeId)
                    }
                }
            app.reminders.onAlarm(typeId, basedOnMs, latest)
        }
    }
}
