/*
 * Listens for boot, app replacement and exact-alarm permission changes. On any of them it asks
 * Reminders to rebuild every alarm off the main thread through goAsyncIO.
 */
package ua.ixtedex.reminders

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// Alarms vanish on reboot, app update, and exact-alarm permission changes —
// reschedule them all.
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        // Any other action is ignored and nothing is rescheduled.
        if (intent.action !in
            setOf(
                Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_MY_PACKAGE_REPLACED,
                AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED,
            )
        ) {
            return
        }
        val app = context.app
        goAsyncIO { app.reminders.rescheduleAll() }
    }
}
