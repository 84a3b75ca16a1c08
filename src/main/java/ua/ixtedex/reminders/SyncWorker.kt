/*
 * Runs a periodic background job, only while a network is connected, that reads the saved local
 * state, rebuilds event-type and dated reminders from the family journal, and then notifies about
 * journal events added since a stored timestamp. That timestamp lives in the app store and is
 * shared across runs: the first run only sets it, and later runs move it to the newest event read.
 * `enqueue` must be called to schedule any run, and `cancel` stops it by the same unique name.
 */
package ua.ixtedex.reminders

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.time.Instant
import java.util.concurrent.TimeUnit
import ua.ixtedex.IxtedexApp
import ua.ixtedex.data.JournalRepository
import ua.ixtedex.domain.EventType
import ua.ixtedex.domain.familyEventsToShow
import ua.ixtedex.domain.toSnapshot

/** Назва унікальної періодичної WorkRequest. */
private const val WORK_NAME = "sync"

/**
 * Періодична (раз на ~15 хв) фонова синхронізація: перечитує журнал, перепланковує
 * нагадування й показує повідомлення про нові події родини.
 */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext as IxtedexApp
        // Without saved state there is no family to sync, so the run ends as success and
        // WorkManager does not retry it.
        val state = app.store.read() ?: return Result.success()
        val journal = JournalRepository(app.db, state.familyId)
        val types = journal.fetchTypeStates()
        app.reminders.sync(types.map { it.toSnapshot() })
        app.reminders.syncDated(journal.fetchDateReminders().map { it.toSnapshot() })
        // The types fetched once above feed both the reminder sync and the notification filter, so
        // both see the same journal snapshot.
        notifyFamilyEvents(app, state, journal, types.map { it.type })
        return Result.success()
    }

    /**
     * Фонове повідомлення про нові події родини, додані після останнього перегляду.
     */
    private suspend fun notifyFamilyEvents(
        app: IxtedexApp, state: LocalState, journal: JournalRepository, types: List<EventType>,
    ) {
        val seen = state.familySeenAtMs
        if (seen == null) {
            // Перший прогін: позначаємо зараз, щоб весь наявний журнал
            // не прийшов повідомленнями разом.
            app.store.update { it?.copy(familySeenAtMs = Instant.now().toEpochMilli()) }
            return
        }
        // If nothing new came back, nothing is shown and the early return below leaves the stored
        // timestamp unchanged.
        val fresh = journal.fetchAddedSince(Instant.ofEpochMilli(seen))
        familyEventsToShow(fresh, types, state.uid).forEach { (type, event) ->
            app.notifier.showFamilyEvent(type, event)
        }
        // Старт для наступного прогону — по найновішому зчитаному, не по now().
        val latest = fresh.maxOfOrNull { it.createdAt } ?: return
        app.store.update { it?.copy(familySeenAtMs = latest.toEpochMilli()) }
    }

    companion object {
        fun enqueue(context: Context) {
            // Fifteen minutes is the smallest interval WorkManager accepts for periodic work.
            val request = PeriodicWorkRequest.Builder(SyncWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }
}
