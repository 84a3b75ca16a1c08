/*
 * Shows a one-off reminder's notification from the alarm intent's reminderId and title; an intent
 * without reminderId is dropped, and a missing title becomes empty.
 */
package ua.ixtedex.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// A one-off reminder fires here: its notification is shown from the intent extras.
class DatedAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        val id = intent.getStringExtra(EXTRA_REMINDER_ID) ?: return
        context.app.notifier.showDated(id, intent.getStringExtra(EXTRA_TITLE).orEmpty())
    }
}
