/*
 * Handles a broadcast that marks a reminder type done: it logs a journal event for the stored
 * user, updates reminder state, then shows an undo notification keyed to the new event's id.
 */
package ua.ixtedex.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import ua.ixtedex.data.JournalRepository
import java.time.Instant
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.tasks.await

class DoneReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts without a typeId are ignored before any async work starts.
        val typeId = intent.getStringExtra(EXTRA_TYPE_ID) ?: return
        val app = context.app
        goAsyncIO {
            val state = app.store.read() ?: return@goAsyncIO
            val now = Instant.now()
            val write = JournalRepository(app.db, state.familyId)
                .addEvent(typeId, now, null, state.uid, state.role)
            app.reminders.markDone(typeId, now)
            // Undo is shown only when the type still exists in the stored state.
            state.types.firstOrNull { it.id == typeId }?.let {
                app.notifier.showUndo(it, write.id)
            }
            // Wait up to 5 s for the write to complete.
            withTimeoutOrNull(LOCAL_WRITE_WAIT_MS) { write.task.await() }
        }
    }
}
