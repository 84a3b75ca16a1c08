/*
 * Handles the undo broadcast. It deletes the event named in the broadcast and then reschedules
 * that type's reminders from the newest event left, with the database work done through goAsyncIO.
 */
package ua.ixtedex.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.withTimeout
import ua.ixtedex.data.JournalRepository

/**
 * "Скасувати" у сповіщенні: видаляє щойно записану подію й перепланує нагадування
 * від останньої події, що лишилась.
 */
class UndoReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast missing either extra is ignored, and nothing is cancelled.
        val typeId = intent.getStringExtra(EXTRA_TYPE_ID) ?: return
        val eventId = intent.getStringExtra(EXTRA_EVENT_ID) ?: return
        val app = context.app
        // This runs synchronously, before any async work, so it happens even when no family is
        // stored.
        app.notifier.cancelUndo(typeId)
        goAsyncIO {
            val familyId = app.store.read()?.familyId ?: return@goAsyncIO
            val repo = JournalRepository(app.db, familyId)
            repo.deleteEvent(eventId)
            // The lookup is capped at 8 seconds. On a timeout or any failure the reminders stay as
            // they were, though the deletion has already run.
            runCatching { withTimeout(SERVER_TIMEOUT_MS) { repo.latestEventAt(typeId) } }
                .onSuccess { app.reminders.undo(typeId, it) }
        }
    }
}
