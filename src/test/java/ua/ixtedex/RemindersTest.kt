/*
 * Checks the alarms and notifications the app makes for reminders, as recorded by Robolectric's
 * shadow AlarmManager and NotificationManager. alarm() finds a scheduled alarm by a string extra
 * on its PendingIntent. fire() sends that PendingIntent as the system would at the trigger time,
 * then idles 2 s so the receiver's work can finish. titled() finds a posted notification by its
 * title. Each test changes data through JournalRepository, the view model or the reminders store,
 * and compares trigger times built with at() in the system zone.
 */
package ua.ixtedex

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import ua.ixtedex.data.JournalRepository
import ua.ixtedex.domain.DateReminder
import ua.ixtedex.domain.ReminderRule
import ua.ixtedex.domain.Role
import ua.ixtedex.ui.AppViewModel

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    private val zone = ZoneId.systemDefault()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before fun setUp() {
        boot()
        // The app is allowed to schedule exact alarms.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    /** Lets what the last step started run out, so no Compose dispatch is left queued for the next test. */
    @After fun settle() = idle()

    /**
     * Returns null when no alarm carries that extra value; callers use !! where an alarm must
     * exist.
     */
    private fun alarm(extra: String, value: String) =
        alarms.scheduledAlarms.firstOrNull { shadowOf(it.operation!!).savedIntent.getStringExtra(extra) == value }

    private fun fire(extra: String, value: String) { alarm(extra, value)!!.operation!!.send(); idle(2000) }

    private fun titled(title: String) = notifications.firstOrNull { it.extras.getString(Notification.EXTRA_TITLE) == title }

    /**
     * Epoch milliseconds of a local time on a day, so at(today, "10:00") is today's 10:00 in the
     * system zone.
     */
    private fun at(day: LocalDate, time: String) = day.atTime(LocalTime.parse(time)).atZone(zone).toInstant().toEpochMilli()

    @Test
    fun typeReminderFiresIsMarkedDoneAndUndone() {
        val screen = newFamily()
        val journal = JournalRepository(app.db, screen.family.id)
        val toilet = runBlocking { journal.fetchTypeStates() }.first { it.type.name == "Туалет" }.type
        val today = LocalDate.now(zone)
        val firstDue = alarm("typeId", toilet.id)!!.triggerAtMs
        // Whether the first 10:00 falls today or tomorrow depends on whether 10:00 has already
        // passed when the test runs.
        assertTrue(firstDue == at(today, "10:00") || firstDue == at(today.plusDays(1), "10:00"))

        fire("typeId", toilet.id)
        val reminder = titled("🚽 Туалет")!!
        assertEquals("Ще жодного разу не відмічено", reminder.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("Відмітити", reminder.actions.single().title)

        // The notification action logs the event as the signed-in parent and removes the reminder.
        reminder.actions.single().actionIntent.send(); idle(2000)
        val events = runBlocking { journal.fetchAll() }
        assertEquals(screen.session.uid, events.single().byUid)
        assertNull(titled("🚽 Туалет"))
        // Logged just now, the next reminder is due 10:00 three days ahead.
        assertEquals(at(today.plusDays(3), "10:00"), alarm("typeId", toilet.id)!!.triggerAtMs)
        val undo = titled("🚽 Туалет записано")!!
        assertEquals("Скасувати", undo.actions.single().title)

        // Undo deletes the event, and the alarm goes back to its first time.
        undo.actions.single().actionIntent.send(); idle(2000)
        assertTrue(runBlocking { journal.fetchAll() }.isEmpty())
        assertEquals(firstDue, alarm("typeId", toilet.id)!!.triggerAtMs)

        // With the app closed, the other parent logs it: the next alarm cancels the reminder instead of showing it.
        fire("typeId", toilet.id)
        assertNotNull(titled("🚽 Туалет"))
        // The activity is closed, so nothing on screen runs when the other parent's event is
        // added.
        screen.finish()
        journal.addEvent(toilet.id, Instant.now(), null, "other", Role.TATO)
        fire("typeId", toilet.id)
        assertNull(titled("🚽 Туалет"))
    }

    @Test
    fun quietNightsMoveIntervalAlarmsToMorning() {
        val screen = newFamily()
        val journal = JournalRepository(app.db, screen.family.id)
        val medicine = runBlocking { journal.fetchTypeStates() }.first { it.type.name == "Ліки" }.type
        // A 2-hour interval: an event at 21:30 makes the reminder due at 23:30.
        journal.saveType(medicine.copy(rule = ReminderRule.Interval(2)))
        // Tomorrow, so that both expected times lie in the future.
        val day = LocalDate.now(zone).plusDays(1)
        journal.addEvent(medicine.id, Instant.ofEpochMilli(at(day, "21:30")), null, "x", Role.MAMA); idle(1000)
        assertEquals(at(day, "23:30"), alarm("typeId", medicine.id)!!.triggerAtMs)
        runBlocking { app.reminders.setQuietNights(true) }
        // With quiet nights on, the 23:30 alarm moves to 07:00 the next morning.
        assertEquals(at(day.plusDays(1), "07:00"), alarm("typeId", medicine.id)!!.triggerAtMs)
    }

    @Test
    fun dateRemindersAndBootRescheduling() {
        val screen = newFamily()
        val vm = ViewModelProvider(screen.get())[AppViewModel::class.java]
        val visit = Instant.now().plusSeconds(86_400)
        // The id is empty on save; the real id is read back from dateReminders.
        vm.saveDateReminder(DateReminder("", "Лікар", visit)); idle(1000)
        val id = vm.dateReminders.value.single().id
        assertEquals(visit.toEpochMilli(), alarm("reminderId", id)!!.triggerAtMs)
        fire("reminderId", id)
        assertNotNull(titled("🔔 Лікар"))

        val manager = app.getSystemService(AlarmManager::class.java)
        // Cancels every alarm, as a reboot would.
        alarms.scheduledAlarms.forEach { manager.cancel(it.operation!!) }
        // An unrelated broadcast must schedule nothing again.
        app.sendBroadcast(Intent("android.intent.action.SOME_OTHER_ACTION").setPackage(app.packageName)); idle(1000)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName)); idle(1000)
        assertNotNull(alarm("reminderId", id))
        // After BOOT_COMPLETED, the date reminder is back, along with exactly one alarm that
        // carries a typeId.
        assertEquals(1, alarms.scheduledAlarms.count { shadowOf(it.operation!!).savedIntent.hasExtra("typeId") })

        vm.deleteDateReminder(id); idle(1000)
        assertNull(alarm("reminderId", id))
    }
}
