package ua.ixtedex

import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.lifecycle.ViewModelProvider
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.NetworkType
import androidx.work.ProgressUpdater
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import ua.ixtedex.data.JournalRepository
import ua.ixtedex.domain.Role
import ua.ixtedex.domain.TOILET
import ua.ixtedex.quickadd.QuickAddActivity
import ua.ixtedex.reminders.SyncWorker
import ua.ixtedex.ui.AppViewModel
import ua.ixtedex.widget.IxtedexWidget

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    @Before fun setUp() {
        boot()
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    /** Lets what the last step started run out, so no Compose dispatch is left queued for the next test. */
    @After fun settle() = idle()

    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun syncWork() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("sync").get()

    private fun runSync() = runBlocking {
        val direct = Executor { it.run() }
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, direct,
            Dispatchers.Default, WorkManagerTaskExecutor(direct), object : WorkerFactory() {
                override fun createWorker(c: android.content.Context, name: String, p: WorkerParameters) = null
            },
            ProgressUpdater { _, _, _ -> error("no progress") }, ForegroundUpdater { _, _, _ -> error("no foreground") },
        )
        SyncWorker(app, params).doWork()
    }

    @Test
    fun syncWorkerReschedulesAndNotifiesAboutTheOtherParentsEvents() {
        val screen = newFamily()
        val work = syncWork().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)
        val uid = screen.session.uid
        val journal = JournalRepository(app.db, screen.family.id)
        val types = runBlocking { journal.fetchTypeStates() }.map { it.type }
        val toilet = types.first { it.name == "Туалет" }
        journal.saveType(toilet.copy(notifyFamily = true))
        screen.finish()

        runSync()
        journal.addEvent(toilet.id, Instant.now().minusSeconds(60), null, "other", Role.TATO)
        journal.addEvent(toilet.id, Instant.now().minusSeconds(30), "моє", uid, Role.MAMA)
        journal.addEvent(types.first { it.name == "Сон" }.id, Instant.now(), null, "other", Role.TATO)
        Thread.sleep(5)
        runSync()
        val shown = notifications.filter { it.extras.getString(Notification.EXTRA_TITLE) == "🚽 Туалет" }
        assertTrue(shown.single().extras.getString(Notification.EXTRA_TEXT)!!.startsWith("тато · "))
        assertEquals(1, notifications.size)
        val stored = runBlocking { app.store.read() }!!.types.first { it.id == toilet.id }
        assertTrue(stored.lastEventAtMs!! > Instant.now().minusSeconds(40).toEpochMilli())

        val again = launch()
        ViewModelProvider(again.get())[AppViewModel::class.java].leave(); idle(1000)
        assertEquals(WorkInfo.State.CANCELLED, syncWork().single().state)
        assertTrue(ShortcutManagerCompat.getDynamicShortcuts(app).isEmpty())
    }

    @Test
    fun widgetShowsSinceLinesAlertsAndQuickButtons() {
        runBlocking { app.reminders.clear() }
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(IxtedexWidget::class.java, R.layout.widget)
        idle(1000)
        fun view() = widgets.getViewFor(id)
        fun text(viewId: Int) = view().findViewById<TextView>(viewId)
        assertEquals("Увійдіть у Крихту", text(R.id.widget_since).text)
        assertEquals(View.GONE, text(R.id.widget_title).visibility)
        assertEquals(View.GONE, view().findViewById<View>(R.id.widget_quick_row).visibility)

        val screen = newFamily()
        assertEquals("🚽 Туалет: ще не було", text(R.id.widget_since).text)
        assertEquals("🚽 Туалет", text(R.id.widget_quick_1).text)
        assertEquals("💧 Проносне", text(R.id.widget_quick_2).text)
        assertEquals(View.GONE, text(R.id.widget_quick_3).visibility)

        val journal = JournalRepository(app.db, screen.family.id)
        val toilet = runBlocking { journal.fetchTypeStates() }.first { it.type.name == TOILET.name }.type
        journal.addEvent(toilet.id, Instant.now().minusSeconds(4 * 86_400), null, "x", Role.TATO); idle(1000)
        assertEquals("🚽 Туалет: 4 дні тому", text(R.id.widget_since).text)
        assertEquals(app.getColor(R.color.widget_alert), text(R.id.widget_since).currentTextColor)

        text(R.id.widget_quick_1).performClick(); idle(2000)
        assertEquals(2, runBlocking { journal.fetchAll() }.size)
        assertEquals("🚽 Туалет: сьогодні", text(R.id.widget_since).text)
        assertEquals(app.getColor(R.color.widget_text), text(R.id.widget_since).currentTextColor)
    }

    @Test
    fun launcherShortcutsLogWithoutOpeningTheApp() {
        val screen = newFamily()
        val shortcuts = ShortcutManagerCompat.getDynamicShortcuts(app)
        assertEquals(setOf("Туалет", "Проносне"), shortcuts.map { it.shortLabel.toString() }.toSet())
        val toilet = shortcuts.first { it.shortLabel == "Туалет" }
        val intent = toilet.intent
        val quick = Robolectric.buildActivity(QuickAddActivity::class.java, intent).create()
        assertTrue(quick.get().isFinishing)
        quick.destroy()
        idle(2000)
        val events = runBlocking { JournalRepository(app.db, screen.family.id).fetchAll() }
        assertEquals(toilet.id, events.single().typeId)
    }

    @Test
    fun olderFamilyTypesAreUpgradedOnEntering() {
        account(uniqueEmail())
        launch(); click("Увійти через Google")
        val uid = app.auth.currentUid()!!
        val family = app.db.collection("families").document()
        val types = family.collection("types")
        runBlocking {
            family.set(mapOf("childName" to "Ліза", "code" to "OLD", "members" to listOf(uid),
                "memberRoles" to mapOf(uid to "mama"), "typesVersion" to 3)).await()
            types.document("t").set(mapOf("name" to "Туалет", "icon" to "🚽", "order" to 0)).await()
            types.document("l").set(mapOf("name" to "Проносне", "icon" to "💧", "order" to 1, "unit" to "мл")).await()
            types.document("s").set(mapOf("name" to "Сон", "icon" to "😴", "order" to 2)).await()
        }
        launch()
        assertTrue(texts().toString(), "Ліза" in texts())
        val upgraded = runBlocking { JournalRepository(app.db, family.id).fetchTypeStates() }.map { it.type }
        assertEquals(listOf("Туалет", "Проносне", "Сон", "Вага", "Зріст"), upgraded.map { it.name })
        val laxative = upgraded[1]
        assertEquals("мл, г" to "t", laxative.unit to laxative.effectTypeId)
        assertTrue(upgraded[2].hasEnd)
        assertEquals(6L, runBlocking { family.get().await() }.getLong("typesVersion"))
    }

    @Test
    fun failedUpgradeWritesNothing() {
        val types = app.db.collection("families").document("gone").collection("types")
        runBlocking { types.document("t").set(mapOf("name" to "Туалет", "icon" to "🚽", "order" to 0)).await() }
        val old = ua.ixtedex.domain.Family("gone", "Ліза", "OLD", emptyList(), emptyMap(), typesVersion = 3)
        assertTrue(runCatching { runBlocking { app.families.upgradeTypes(old) } }.isFailure)
        assertEquals(listOf("t"), runBlocking { types.get().await() }.documents.map { it.id })
    }
}
