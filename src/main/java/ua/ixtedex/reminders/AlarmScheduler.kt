/*
 * Turns a type's reminder rule and last event into its next alarm time and registers that with
 * AlarmManager, or cancels the type's slot when there is no time. One-off reminders get their own
 * slots through datedKey. Each slot is a broadcast PendingIntent whose request code is the key's
 * hash. Scheduling again therefore replaces the earlier alarm, and a cancel finds it with a bare
 * intent for the same receiver.
 */
package ua.ixtedex.reminders

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.time.Instant
import java.time.ZoneId
import ua.ixtedex.domain.ReminderRule
import ua.ixtedex.domain.TypeSnapshot
import ua.ixtedex.domain.alarmAt
import ua.ixtedex.domain.atRuleTime
import ua.ixtedex.domain.inCourse
import ua.ixtedex.domain.nextDue
import ua.ixtedex.domain.outsideQuietHours

// Reminders are scheduled as AlarmClock alarms, one slot per type keyed by its id.
class AlarmScheduler(
    private val context: Context,
) {
    private val alarms = context.getSystemService(AlarmManager::class.java)

    // Below API 31 exact alarms need no permission.
    fun canSchedule(): Boolean = Build.VERSION.SDK_INT < 31 || alarms.canScheduleExactAlarms()

    // Exact alarm for a one-off reminder; a past time or a missing permission
    // cancels it instead.
    fun scheduleDated(
        reminder: DatedSnapshot,
        now: Instant,
    ) {
        if (reminder.atMs > now.toEpochMilli() && canSchedule()) {
            val action =
                Intent(context, DatedAlarmReceiver::class.java)
                    .putExtra(EXTRA_REMINDER_ID, reminder.id)
                    .putExtra(EXTRA_TITLE, reminder.title)
            // setAlarmClock fires at the exact time even in Doze; openAppIntent is what the system
            // opens when the user taps the shown alarm.
            alarms.setAlarmClock(
                AlarmManager.AlarmClockInfo(reminder.atMs, openAppIntent(context)),
                alarmIntent(datedKey(reminder.id), action),
            )
        } else {
            cancelDated(reminder.id)
        }
    }

    fun cancelDated(id: String) {
        alarms.cancel(alarmIntent(datedKey(id), Intent(context, DatedAlarmReceiver::class.java)))
    }

    fun schedule(
        type: TypeSnapshot,
        now: Instant,
        zone: ZoneId,
        quietNights: Boolean,
    ) {
        val rule = type.rule
        // Hidden types and types without a rule get no alarm.
        val alarmAt =
            if (type.hidden || rule == ReminderRule.Off) {
                null
            } else {
                val due =
                    nextDue(
                        rule,
                        type.lastEventAtMs?.let(Instant::ofEpochMilli),
                        now,
                        zone,
                    )
                // The steps run in this order: a base time from nextDue and repeatAtMs, then the
                // quiet-hours shift for interval rules, then Days rules snapped to their time,
                // then a drop if the time falls outside the rule's course. A null from alarmAt or
                // from the course check leaves no alarm.
                alarmAt(due, type.repeatAtMs?.let(Instant::ofEpochMilli), now)
                    // Quiet nights: only interval alarms move; Days alarms are pinned to the rule's time.
                    ?.let { if (quietNights && rule is ReminderRule.Interval) outsideQuietHours(it, zone) else it }
                    ?.let { if (rule is ReminderRule.Days) atRuleTime(it, rule.time, now, zone) else it }
                    ?.takeIf { inCourse(rule, it, zone) }
            }
        // A missing exact-alarm permission also leads to a cancel, so no earlier alarm stays
        // behind.
        if (alarmAt == null || !canSchedule()) {
            cancel(type.id)
            return
        }
        val action =
            Intent(context, AlarmReceiver::class.java)
                .putExtra(EXTRA_TYPE_ID, type.id)
                .putExtra(EXTRA_BASED_ON, type.lastEventAtMs ?: -1L)
        alarms.setAlarmClock(
            AlarmManager.AlarmClockInfo(alarmAt.toEpochMilli(), openAppIntent(context)),
            alarmIntent(type.id, action),
        )
    }

    fun cancel(typeId: String) {
        alarms.cancel(alarmIntent(typeId, Intent(context, AlarmReceiver::class.java)))
    }

    /**
     * FLAG_UPDATE_CURRENT puts the new extras on an existing slot; from API 31, PendingIntents
     * must be marked immutable or mutable.
     */
    private fun alarmIntent(
        key: String,
        intent: Intent,
    ) = PendingIntent.getBroadcast(
        context,
        key.hashCode(),
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
}
