package ua.ixtedex

import android.app.AlarmManager
import android.app.NotificationManager
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import ua.ixtedex.domain.DateReminder
import ua.ixtedex.domain.Role
import ua.ixtedex.ui.calendar.monthTitle

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class CalendarTest {
    @Before fun setUp() = boot()

    /** Lets what the last step started run out, so no Compose dispatch is left queued for the next test. */
    @After fun settle() = idle()

    private val zone = ZoneId.systemDefault()
    private val today = LocalDate.now(zone)

    private fun events(familyId: String) =
        runBlocking { app.db.collection("families").document(familyId).collection("events").get().await() }.documents

    @Test
    fun addEditAndDeleteAnEvent() {
        val screen = newFamily()
        assertTrue("Ще не було" in texts())
        click(today.dayOfMonth.toString())
        assertTrue(texts().toString(), "Що було?" in texts())
        click("Туалет"); click("рідкий"); click("нормальний")
        click("Зберегти", 3000)
        assertFalse("Ура! 🎉" in texts())
        val saved = events(screen.family.id).single()
        assertEquals("рідкий, нормальний", saved.getString("note"))
        assertEquals(screen.session.uid, saved.getString("byUid"))
        assertEquals("mama", saved.getString("byRole"))
        assertNotNull(saved.getTimestamp("createdAt"))
        assertTrue(texts().toString(), "Сьогодні" in texts() && "🚽" in texts() && "мама" in texts())

        click("рідкий, нормальний")
        assertTrue(texts().toString(), "Подія" in texts())
        type("замітка · необов’язково", "твердий"); click("Зберегти")
        assertEquals("твердий", events(screen.family.id).single().getString("note"))

        click("твердий"); click("Видалити подію"); click("Видалити")
        assertTrue(events(screen.family.id).isEmpty())
    }

    @Test
    fun amountsFeverUnitsAndValidation() {
        val screen = newFamily()
        click(today.dayOfMonth.toString()); click("Проносне")
        assertTrue("мл" in texts() && "г" in texts())
        type("Скільки", "abc")
        assertFalse(enabled("Зберегти"))
        type("Скільки", "2,5"); click("г"); click("Зберегти")
        val laxative = events(screen.family.id).single()
        assertEquals(2.5, laxative.getDouble("amount")!!, 0.0)
        assertEquals("г", laxative.getString("unit"))

        click(today.dayOfMonth.toString()); click("Температура"); type("Скільки, °C", "38,5"); click("Зберегти"); idle(3000)
        assertTrue(texts().toString(), "38,5 °C" in texts() && "висока" in texts() && "2,5 г" in texts())

        // A span type's end defaults to its start on the picker, which ends it a day later.
        click(today.dayOfMonth.toString()); click("Сон"); click("Кінець: —"); click("ОК"); click("Зберегти", 3000)
        val sleep = events(screen.family.id).single { it.get("endAt") != null }
        assertEquals(86_400L, sleep.getTimestamp("endAt")!!.seconds - sleep.getTimestamp("at")!!.seconds)
    }

    @Test
    fun dayPanelTotalsStickersAndMonthNavigation() {
        val screen = newFamily()
        val journal = journal(screen.family.id)
        val types = runBlocking { journal.fetchTypeStates() }.map { it.type }
        val day = today.withDayOfMonth(if (today.dayOfMonth > 1) 1 else 2)
        val noon = day.atTime(12, 0).atZone(zone).toInstant()
        types.sortedBy { it.order }.take(5).forEach { journal.addEvent(it.id, noon, null, "x", Role.TATO) }
        val sleep = types.first { it.name == "Сон" }
        journal.addEvent(sleep.id, noon, null, "x", Role.TATO, endAt = noon.plusSeconds(5400))
        journal.addEvent(types.first { it.name == "Проносне" }.id, noon.minusSeconds(3 * 3600), null, "x", Role.TATO)
        journal.saveDateReminder(DateReminder("", "Лікар", noon.plusSeconds(3 * 3600)), "x")
        val month = YearMonth.from(today)
        val weekday = nodes().last { "Ср" in it.texts() }.boundsInWindow.center
        screen.swipe(weekday.x, weekday.y, -400f)
        assertTrue(texts().toString(), monthTitle(month.plusMonths(1)) in texts())
        click("‹"); click("‹")
        assertTrue(monthTitle(month.minusMonths(1)) in texts())
        click("›")
        click(day.dayOfMonth.toString())
        assertTrue(texts().toString(), "+3" in texts() && "😴 Сон за добу: 1 год 30 хв" in texts() && "тато" in texts())
        assertTrue(texts().toString(), "🚽 через 3 год" in texts() && "🔔 15:00 Лікар" in texts())
    }

    @Test
    fun bannersWhenNotificationsAndExactAlarmsAreOff() {
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        newFamily()
        assertTrue("Сповіщення вимкнено — нагадування не з'являтимуться." in texts())
        assertTrue("Без дозволу на точні будильники нагадування не прийдуть вчасно." in texts())
        assertTrue("Наступні нагадування" in texts())
    }

    private fun journal(familyId: String) = ua.ixtedex.data.JournalRepository(app.db, familyId)
}
