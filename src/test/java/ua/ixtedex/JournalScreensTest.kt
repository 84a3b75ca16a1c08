/*
 * Drives the journal screens of a new family under Robolectric and checks both the texts on screen
 * and the documents written to app.db. Each test runs boot() and then newFamily(), seeds events
 * through JournalRepository where it needs history, and acts only through semantics actions: the
 * click, type and toggle helpers invoke OnClick or SetText directly, then idle so recomposition
 * runs. The tall window qualifier gives each screen 1600dp of height. The @After idle drains work
 * the last step queued.
 */
package ua.ixtedex

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ua.ixtedex.data.JournalRepository
import ua.ixtedex.domain.Role
import ua.ixtedex.ui.calendar.formatDay
import ua.ixtedex.ui.calendar.monthTitle

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class JournalScreensTest {
    @Before fun setUp() = boot()

    /** Lets what the last step started run out, so no Compose dispatch is left queued for the next test. */
    @After fun settle() = idle()

    /**
     * Events are built with atZone(zone) so the times shown through formatDay match the clock the
     * app formats with.
     */
    private val zone = ZoneId.systemDefault()
    /**
     * The current month: the stats test places events in it, and the search test uses the month
     * before it.
     */
    private val month = YearMonth.now(zone)

    /**
     * Calls the click action directly instead of sending a touch, so it also works on nodes that
     * show no text.
     */
    private fun clickNode(node: SemanticsNode) { node.config[SemanticsActions.OnClick].action!!(); idle() }

    /** Clicks the switch in the row of [label]. */
    private fun toggle(label: String) {
        // Takes the vertical centre of the topmost node showing the label, then picks the switch
        // whose centre is nearest to it. For example, with the label at y=500 and switches at 480
        // and 620, the switch at 480 wins.
        val y = nodes().last { label in it.texts() }.boundsInWindow.center.y
        clickNode(nodes().filter { SemanticsProperties.ToggleableState in it.config }
            .minBy { kotlin.math.abs(it.boundsInWindow.center.y - y) })
    }

    /**
     * Matches any content description entry containing the text, so "5: " finds a bar described
     * "5: 3"; orEmpty skips nodes without a description.
     */
    private fun described(description: String) =
        nodes().last { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { d -> description in d } }

    @Test
    fun addAndEditEventTypes() {
        val screen = newFamily()
        // The type ids are read before the screen changes, because the saved type's effectTypeId
        // is compared with the id of "Туалет".
        val types = runBlocking { JournalRepository(app.db, screen.family.id).fetchTypeStates() }
        click("Типи")
        assertTrue(texts().toString(), "Нагадати, якщо не було 3 дні, о 10:00" in texts() && "Без нагадувань" in texts())
        click("+ Новий тип")
        // Saving stays disabled until a name is entered.
        assertFalse(enabled("Зберегти"))
        type("Назва", "Вітаміни")
        toggle("У швидкому записі"); toggle("Сповіщати іншого з батьків"); toggle("Має початок і кінець")
        type("Поля форми (через кому)", "ранок, вечір"); type("Підпис значення", "крап")
        // Picks the effect type, the interval mode, a 6-hour interval and a 5-day course.
        click("🚽 Туалет"); click("Через час"); click("6 год"); click("5 днів")
        click("Зберегти")
        // A 5-day course counts today as its first day, so it ends on today plus 4.
        val end = LocalDate.now().plusDays(4)
        assertTrue(texts().toString(), "Кожні 6 год, курс до ${formatDay(end)}" in texts())
        val docs = runBlocking { app.db.collection("families").document(screen.family.id).collection("types").get().await() }.documents
        val saved = docs.single { it.getString("name") == "Вітаміни" }
        // The three toggles are stored as the booleans quick, notifyFamily and hasEnd.
        assertEquals(listOf(true, true, true), listOf("quick", "notifyFamily", "hasEnd").map { saved.getBoolean(it) })
        assertEquals(listOf("ранок", "вечір"), saved.get("tags"))
        assertEquals("крап", saved.getString("unit"))
        assertEquals(types.first { it.type.name == "Туалет" }.type.id, saved.getString("effectTypeId"))
        // The stored map holds whole numbers as Long, hence 6L, and "until" as the ISO date string
        // from LocalDate.toString.
        assertEquals(mapOf("mode" to "interval", "hours" to 6L, "until" to end.toString()), saved.get("reminder"))

        click("Вітаміни"); toggle("Приховати"); click("Днями"); click("2 дні"); click("Зберегти")
        assertTrue("Приховано" in texts())
        val edited = runBlocking { app.db.collection("families").document(screen.family.id).collection("types").document(saved.id).get().await() }
        // Day mode stores a time of 10:00 that this test never sets.
        assertEquals(mapOf("mode" to "days", "days" to 2L, "time" to "10:00"), edited.get("reminder"))
        assertEquals(true, edited.getBoolean("hidden"))
    }

    @Test
    fun searchFindsNotesAndTypeNamesAndOpensTheDay() {
        val screen = newFamily()
        val journal = JournalRepository(app.db, screen.family.id)
        val types = runBlocking { journal.fetchTypeStates() }.map { it.type }
        // Events go a month back, outside the month the calendar opens on, so search has to find
        // them on its own.
        val day = month.minusMonths(1).atDay(10)
        journal.addEvent(types.first { it.name == "Ліки" }.id, day.atTime(9, 0).atZone(zone).toInstant(), "Нурофен", "x", Role.MAMA)
        journal.addEvent(types.first { it.name == "Туалет" }.id, day.atTime(10, 0).atZone(zone).toInstant(), null, "x", Role.MAMA)
        click("🔍 Знайти в записах")
        assertTrue(texts().toString(), "Пошук" in texts() && texts().none { it.startsWith("Ліки,") })
        // The mixed-case query still matches the note "Нурофен".
        type("Пошук…", "нурофЕН")
        assertTrue(texts().toString(), "Ліки, ${formatDay(day)} ${day.year}, 09:00" in texts() && "Нурофен" in texts())
        // The field is found by the text it now holds, because subtreeTexts includes the editable
        // text.
        type("нурофЕН", "туалет")
        // This event has a null note, so the match here comes from its type name.
        assertTrue(texts().toString(), "Туалет, ${formatDay(day)} ${day.year}, 10:00" in texts())
        type("туалет", "кашель")
        assertTrue("Нічого не знайдено" in texts())
        type("кашель", "нурофен"); click("Нурофен")
        // Opening a result moves the calendar to that event's month and day.
        assertTrue(texts().toString(), monthTitle(month.minusMonths(1)) in texts() && formatDay(day) in texts() && "Нурофен" in texts())
    }

    @Test
    fun statsShowDayBarsAndATappableAmountLine() {
        val screen = newFamily()
        val journal = JournalRepository(app.db, screen.family.id)
        val types = runBlocking { journal.fetchTypeStates() }.map { it.type }
        // Builds an instant for a day and hour of the current month, so at(5, 9) is the 5th at
        // 09:00 in the system zone.
        val at = { day: Int, hour: Int -> month.atDay(day).atTime(hour, 0).atZone(zone).toInstant() }
        val toilet = types.first { it.name == "Туалет" }
        (9..11).forEach { journal.addEvent(toilet.id, at(5, it), null, "x", Role.MAMA) }
        val weight = types.first { it.name == "Вага" }
        listOf(2 to 3.2, 6 to 3.5, 10 to 3.9).forEach { (d, kg) -> journal.addEvent(weight.id, at(d, 9), null, "x", Role.MAMA, kg) }
        // The stats button shows no text; it is the clickable node with an empty subtree whose
        // parent also contains "Типи".
        clickNode(nodes().last { SemanticsActions.OnClick in it.config && it.subtreeTexts().isEmpty() && "Типи" in it.parent!!.subtreeTexts() })
        assertTrue(texts().toString(), "Статистика" in texts() && monthTitle(month) in texts())
        assertTrue("Ще немає записів цього типу" in texts() && "У цьому місяці записів немає" in texts())

        click("🚽 Туалет")
        // The day-5 bar is described as the day number and its count of events: three.
        assertEquals(listOf("5: 3"), described("5: ").config[SemanticsProperties.ContentDescription])
        click("⚖️ Вага")
        val chart = described("Графік: Вага").boundsInWindow
        // The 12dp chart inset, converted to pixels.
        val inset = 12 * screen.get().resources.displayMetrics.density
        // The weigh-ins fall on days 2, 6 and 10, and day 6 is expected at (6-2)/(10-2) = 4/8 of
        // the width inside the insets.
        val x = chart.left + inset + (chart.width - 2 * inset) * 4f / 8f
        // A swipe with dx 0 is a touch down and up at one spot, 3 pixels right of that x.
        screen.swipe(x + 3, chart.center.y, 0f)
        assertTrue(texts().toString(), "${formatDay(month.atDay(6))}, 09:00 — 3,5 кг" in texts())

        // Walks up from the "‹" text to its first clickable ancestor, the back button.
        clickNode(generateSequence(nodes().first { "‹" in it.texts() }) { it.parent }.first { SemanticsActions.OnClick in it.config })
        assertTrue("Типи" in texts())
    }
}
