/*
 * Keeps reminder state in a ReminderStore and turns each change into alarm and notification work.
 * Mutating methods first rewrite the stored LocalState through store.update, then use the returned
 * state to cancel or show notifications and schedule alarms with the current time, system zone and
 * quiet-nights flag, and finally report it through onChanged. A null state, as after clear or
 * before setFamily, makes most operations stop early.
 */
package ua.ixtedex.reminders

import java.time.Instant
import java.time.ZoneId
import ua.ixtedex.domain.Role
import ua.ixtedex.domain.TypeSnapshot
import ua.ixtedex.domain.isAlreadyDone
import ua.ixtedex.domain.reconcile
import ua.ixtedex.domain.repeatEvery

class Reminders(
    private val store: ReminderStore,
    private val scheduler: AlarmScheduler,
    private val notifier: Notifier,
    private val onChanged: (LocalState?) -> Unit,
) {
    suspend fun setFamily(familyId: String, uid: String, role: Role) {
        store.update { cur ->
            if (cur != null && cur.familyId == familyId && cur.uid == uid) {
                cur.copy(role = role)
            } else {
                LocalState(familyId = familyId, uid = uid, role = role)
            }
        }
    }

    suspend fun sync(fresh: List<TypeSnapshot>) {
        // Filled inside the update lambda, so the reset ids come from the same reconcile whose
        // snapshots were stored.
        var resetIds: Set<String> = emptySet()
        val next = store.update { cur ->
            val state = cur ?: return@update null
            val result = reconcile(state.types, fresh)
            resetIds = result.resetIds
            state.copy(types = result.snapshots)
        } ?: return
        // Types that were reset lose any notification still on screen.
        resetIds.forEach(notifier::cancel)
        scheduleAll(next)
        onChanged(next)
    }

    suspend fun onAlarm(typeId: String, basedOnMs: Long?, serverLatest: Result<Instant?>) {
        val now = Instant.now()
        // Server time counts only when isAlreadyDone accepts it against basedOnMs; a failed Result
        // gives null, so the alarm is treated as due.
        val serverLast = serverLatest
            .getOrNull()
            ?.takeIf { isAlreadyDone(basedOnMs?.let(Instant::ofEpochMilli), it) }

        val next = store.update { cur ->
            cur?.withType(typeId) { t ->
                if (serverLast != null) {
                    t.copy(lastEventAtMs = serverLast.toEpochMilli(), repeatAtMs = null)
                } else {
                    // Not done yet, so the next due time is one repeat interval past now; an alarm
                    // at 09:00 with a two-hour rule gives 11:00.
                    t.copy(repeatAtMs = now.plus(repeatEvery(t.rule)).toEpochMilli())
                }
            }
        } ?: return

        // When typeId is not among the stored types, nothing is shown, scheduled or reported.
        val type = next.types.find { it.id == typeId } ?: return
        if (serverLast != null) notifier.cancel(typeId) else notifier.show(type, now)
        scheduler.schedule(type, now, ZoneId.systemDefault(), next.quietNights)
        onChanged(next)
    }

    /** Marking an item done dismisses its notification and reschedules from the new completion. */
    suspend fun markDone(typeId: String, at: Instant) {
        notifier.cancel(typeId)
        setLast(typeId, at)
    }

    suspend fun undo(typeId: String, latest: Instant?) = setLast(typeId, latest)

    suspend fun syncDated(fresh: List<DatedSnapshot>) {
        var previous: List<DatedSnapshot> = emptyList()
        val next = store.update { cur ->
            previous = cur?.dated ?: emptyList()
            cur?.copy(dated = fresh)
        } ?: return
        // Dated items missing from the fresh list lose their alarms, and the kept ones are
        // scheduled again; onChanged is not called here.
        val kept = fresh.map { it.id }.toSet()
        previous.filter { it.id !in kept }.forEach { scheduler.cancelDated(it.id) }
        scheduleDated(next)
    }

    suspend fun quietNights(): Boolean = store.read()?.quietNights ?: false

    suspend fun setQuietNights(enabled: Boolean) {
        // Typed reminders are rescheduled so the new flag takes effect; nothing happens when no
        // state is stored.
        store.update { it?.copy(quietNights = enabled) }?.let(::scheduleAll)
    }

    suspend fun rescheduleAll() {
        val state = store.read()
        state?.let { scheduleAll(it); scheduleDated(it) }
        // Called even with null state.
        onChanged(state)
    }

    suspend fun clear() {
        val state = store.read()
        // Ids are taken from the state read before it is wiped.
        state?.types?.forEach { scheduler.cancel(it.id) }
        state?.dated?.forEach { scheduler.cancelDated(it.id) }
        notifier.cancelAll()
        store.update { null }
        onChanged(null)
    }

    private suspend fun setLast(typeId: String, lastDoneAt: Instant?) {
        val next = store.update { cur ->
            cur?.withType(typeId) { t -> t.copy(lastEventAtMs = lastDoneAt?.toEpochMilli(), repeatAtMs = null) }
        } ?: return
        next.types.find { it.id == typeId }?.let {
            scheduler.schedule(it, Instant.now(), ZoneId.systemDefault(), next.quietNights)
        }
        onChanged(next)
    }

    private fun scheduleDated(state: LocalState) {
        val now = Instant.now()
        state.dated.forEach { scheduler.scheduleDated(it, now) }
    }

    private fun scheduleAll(state: LocalState) {
        val now = Instant.now()
        val zone = ZoneId.systemDefault()
        state.types.forEach { scheduler.schedule(it, now, zone, state.quietNights) }
    }
}
