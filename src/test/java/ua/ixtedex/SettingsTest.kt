/*
 * Covers the settings screen behind "⚙️": renaming the child, switching role, copying the code,
 * quiet nights and leaving, then date reminders and the shared report, then setting and removing
 * the child's photo. Results are checked both on screen and by reading the family document and its
 * reminders subcollection straight from app.db through familyDoc() and reminders().
 */
package ua.ixtedex

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import java.io.File
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ua.ixtedex.data.JournalRepository
import ua.ixtedex.domain.Role

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class SettingsTest {
    @Before fun setUp() = boot()

    /** Lets what the last step started run out, so no Compose dispatch is left queued for the next test. */
    @After fun settle() = idle()

    private fun familyDoc(id: String) = runBlocking { app.db.collection("families").document(id).get().await() }
    private fun reminders(id: String) =
        runBlocking { app.db.collection("families").document(id).collection("reminders").get().await() }.documents

    @Test
    fun renameRoleCodeQuietNightsAndLeave() {
        val screen = newFamily()
        val id = screen.family.id
        val uid = screen.session.uid
        click("⚙️")
        // The name field is found by the name it holds.
        click("✏️"); type("Соня", "Софійка"); click("Зберегти")
        click("‹")
        assertTrue(texts().toString(), "Софійка" in texts())

        click("⚙️"); click("тато")
        assertEquals(Role.TATO, screen.session.role)
        // The dotted path reads this member's entry in the memberRoles map.
        assertEquals("tato", familyDoc(id).getString("memberRoles.${screen.session.uid}"))
        // Opens today's day by its number, adds a "Купання" event and waits 3 s for the save, so
        // the event's role can be checked.
        click("‹"); click(java.time.LocalDate.now().dayOfMonth.toString()); click("Купання"); click("Зберегти", 3000)
        assertEquals("tato", JournalRepository(app.db, id).let { runBlocking { it.fetchAll() } }.single().byRole.id)
        click("⚙️")

        click("Скопіювати")
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(screen.family.code, clip.getItemAt(0).text)

        // The quiet-nights switch is the last toggleable node on the settings screen.
        nodes().last { SemanticsProperties.ToggleableState in it.config }.config[SemanticsActions.OnClick].action!!()
        idle()
        assertTrue(runBlocking { app.reminders.quietNights() })

        // The second "Вийти" confirms leaving.
        click("Вийти з сім'ї"); click("Вийти"); idle(1000)
        assertTrue(texts().toString(), "Створити сім'ю" in texts())
        // The uid is removed from the family's members.
        assertFalse(uid in (familyDoc(id).get("members") as List<*>))
    }

    @Test
    fun dateRemindersAndDoctorReport() {
        val screen = newFamily()
        val id = screen.family.id
        val journal = JournalRepository(app.db, id)
        val types = runBlocking { journal.fetchTypeStates() }.map { it.type }
        // An event an hour old with the note "рідкий", inside the 7-day report.
        journal.addEvent(types.first { it.name == "Туалет" }.id, Instant.now().minusSeconds(3600), "рідкий", "x", Role.MAMA)
        click("⚙️")
        click("Додати нагадування"); type("Назва", "Щеплення"); click("Зберегти")
        assertEquals("Щеплення", reminders(id).single().getString("title"))
        assertTrue(texts().toString(), "🔔 Щеплення" in texts())
        // Editing keeps a single reminder document and changes its title.
        click("🔔 Щеплення"); type("Назва", "Щеплення БЦЖ"); click("Зберегти")
        assertEquals("Щеплення БЦЖ", reminders(id).single().getString("title"))
        click("🔔 Щеплення БЦЖ"); click("Видалити")
        assertTrue(reminders(id).isEmpty())

        // The report covers 7 days.
        click("7 днів"); click("Поділитися звітом")
        val chooser = shadowOf(screen.get()).nextStartedActivity
        // The started activity is a chooser that wraps the share intent holding the report text.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val report = share.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(report, report.startsWith("Звіт Крихти: Соня") && "🚽 Туалет: 1 раз" in report && "рідкий" in report)
    }

    @Test
    fun setAndRemoveChildPhoto() {
        val screen = newFamily()
        val file = File(app.cacheDir, "photo.png")
        // A 600×400 PNG in the cache stands ready for the picker result.
        file.outputStream().use { Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        click("📷")
        val picker = shadowOf(screen.get()).nextStartedActivityForResult
        // Returns the file's URI as the result of the picker the camera button started.
        shadowOf(screen.get()).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle(1500)
        val photo = familyDoc(screen.family.id).getString("photo")!!
        val bytes = Base64.decode(photo, Base64.NO_WRAP)
        // The photo is stored as Base64 of an image 256 px wide, down from the 600 px source.
        assertEquals(256, BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width)
        // Once a photo is set, the camera button is gone.
        assertFalse("📷" in texts())

        click("⚙️"); click("Прибрати фото")
        assertNull(familyDoc(screen.family.id).getString("photo"))
    }
}
