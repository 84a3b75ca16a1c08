/*
 * Opened from a quick-add shortcut, the activity forwards the shortcut's typeId to DoneReceiver as
 * a broadcast and closes at once, showing no screen of its own.
 */
package ua.ixtedex.quickadd

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import ua.ixtedex.reminders.DoneReceiver
import ua.ixtedex.reminders.EXTRA_TYPE_ID

// A type from the launcher long-press: hand it to DoneReceiver, then finish
// without opening the app.
class QuickAddActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val typeId = intent.getStringExtra(EXTRA_TYPE_ID)
        if (typeId != null) {
            sendBroadcast(Intent(this, DoneReceiver::class.java).putExtra(EXTRA_TYPE_ID, typeId))
        }
        // This runs whether or not a typeId arrived.
        finish()
    }
}
