/*
 * Holds the app's session state (loading, signed out, no family, in a family) and exposes flows
 * derived from it. The initial load and every user action run through launchAction, which raises
 * the busy flag, turns exceptions into a user-facing error string, and falls back from Loading to
 * SignedOut. Each change of state restarts the typeStates and dateReminders pipelines, which point
 * reminders at the current family and keep reminders and quick shortcuts in step with the journal.
 * Separately, init checks for a newer build, and installUpdate moves the update state from
 * Available or Failed through Downloading to Ready.
 */
package ua.ixtedex.ui

import android.app.Activity
import android.net.Uri
import androidx.credentials.exceptions.GetCredentialException
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import ua.ixtedex.IxtedexApp
import ua.ixtedex.data.JoinException
import ua.ixtedex.data.JournalRepository
import ua.ixtedex.domain.DateReminder
import ua.ixtedex.domain.Family
import ua.ixtedex.domain.Role
import ua.ixtedex.domain.TypeState
import ua.ixtedex.domain.doctorReport
import ua.ixtedex.domain.toSnapshot
import ua.ixtedex.quickadd.removeQuickShortcuts
import ua.ixtedex.quickadd.updateQuickShortcuts
import ua.ixtedex.reminders.SyncWorker
import ua.ixtedex.reminders.toSnapshot
import ua.ixtedex.update.downloadApk
import ua.ixtedex.update.fetchLatestVersion
import ua.ixtedex.update.installApk
import ua.ixtedex.update.installedVersionCode

/**
 * The opt-in is required by transformLatest, which kotlinx.coroutines marks as experimental.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class AppViewModel(private val app: IxtedexApp) : ViewModel() {
    private val _state = MutableStateFlow<AppState>(AppState.Loading)
    val state: StateFlow<AppState> = _state.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _update = MutableStateFlow<Update?>(null)
    val update: StateFlow<Update?> = _update.asStateFlow()

    /**
     * One cache file serves both download and install, so a Ready state can reinstall it without
     * downloading again.
     */
    private val updateApk = File(app.cacheDir, "ixtedex.apk")

    /** Стани типів подій поточної сім'ї; заодно синхронізує нагадування і швидкі ярлики. */
    val typeStates: StateFlow<List<TypeState>> = state
        .transformLatest { s ->
            if (s is AppState.InFamily) {
                // transformLatest cancels the previous block on each new state, so only the
                // current family is observed; the family is registered with reminders before the
                // journal observation starts.
                app.reminders.setFamily(s.family.id, s.uid, s.role)
                SyncWorker.enqueue(app)
                // After an upstream error, catch emits one empty list and the inner flow
                // completes; observation resumes only on the next state emission.
                emitAll(journal(s.family.id).observeTypeStates()
                    .onEach { states ->
                        app.reminders.sync(states.map { it.toSnapshot() })
                        updateQuickShortcuts(app, states.map { it.type })
                    }
                    .catch { emit(emptyList()) })
            } else {
                // Loading, SignedOut and NoFamily all map to an empty list, and the cancellation
                // of the previous block stops any earlier family's observation.
                emitAll(flowOf(emptyList()))
            }
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Mirrors typeStates for dated reminders but does not enqueue SyncWorker; both pipelines call
     * setFamily for the same state.
     */
    val dateReminders: StateFlow<List<DateReminder>> = state
        .transformLatest { s ->
            if (s is AppState.InFamily) {
                app.reminders.setFamily(s.family.id, s.uid, s.role)
                emitAll(journal(s.family.id).observeDateReminders()
                    .onEach { list -> app.reminders.syncDated(list.map { it.toSnapshot() }) }
                    .catch { emit(emptyList()) })
            } else {
                emitAll(flowOf(emptyList()))
            }
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    init {
        // Running inside launchAction means a failed initial load shows a message and still leaves
        // Loading for SignedOut.
        launchAction { load(app.auth.currentUid()) }
        // Перевірка оновлення; будь-яку помилку мовчки ігноруємо.
        viewModelScope.launch {
            // A thrown error or a null result ends the check silently, leaving update as null.
            val latest = runCatching { fetchLatestVersion() }.getOrNull() ?: return@launch
            if (latest.versionCode > installedVersionCode(app)) {
                _update.value = Update.Available(latest.versionName)
            }
        }
    }

    /**
     * A new repository is built on every call; nothing is cached.
     */
    fun journal(familyId: String) = JournalRepository(app.db, familyId)

    fun canScheduleExactAlarms(): Boolean = app.scheduler.canSchedule()

    /**
     * The empty catch ends the flow quietly on error instead of throwing to the collector.
     */
    fun observeFamily(familyId: String): Flow<Family> =
        app.families.observeFamily(familyId).catch { }

    fun setPhoto(uri: Uri) = launchAction {
        // Requires the InFamily state; a failed cast is caught by launchAction and reported as the
        // generic connection message.
        val s = state.value as AppState.InFamily
        // Кодування фото — на Default, не на Main
        val encoded = withContext(Dispatchers.Default) {
            encodeChildPhoto(app, uri)
        }
        app.families.setPhoto(s.family.id, encoded)
    }

    fun setChildName(name: String) {
        val s = state.value as AppState.InFamily
        app.families.setChildName(s.family.id, name.trim())
    }

    fun removePhoto() {
        val s = state.value as AppState.InFamily
        app.families.setPhoto(s.family.id, null)
    }

    fun setRole(role: Role) {
        val s = state.value as AppState.InFamily
        app.families.setRole(s.family.id, s.uid, role)
        // The local state is changed at once; the copied state makes both pipelines restart with
        // the new role.
        _state.value = s.copy(role = role)
    }

    fun saveDateReminder(reminder: DateReminder) {
        val s = state.value as AppState.InFamily
        journal(s.family.id).saveDateReminder(reminder, s.uid)
    }

    fun deleteDateReminder(id: String) {
        val s = state.value as AppState.InFamily
        journal(s.family.id).deleteDateReminder(id)
    }

    suspend fun quietNights() = app.reminders.quietNights()

    fun setQuietNights(enabled: Boolean) {
        viewModelScope.launch { app.reminders.setQuietNights(enabled) }
    }

    /** Звіт для лікаря за останні [days] днів; події читаються одним запитом. */
    suspend fun buildDoctorReport(childName: String, days: Int): String {
        val s = state.value as AppState.InFamily
        val zone = ZoneId.systemDefault()
        val to = LocalDate.now(zone)
        // The range includes today: with days = 7 and today being day 10, from is day 4, and
        // events are fetched up to the current instant.
        val from = to.minusDays(days - 1L)
        val events = journal(s.family.id).fetchRange(
            from.atStartOfDay(zone).toInstant(), Instant.now(),
        )
        // Uses the latest snapshot, which is empty if the type observation has not emitted yet.
        val types = typeStates.value.map { it.type }
        return doctorReport(childName, types, events, from, to, zone)
    }

    fun installUpdate() {
        // A null or Downloading state falls to the else branch, so repeated taps during a download
        // do nothing.
        when (_update.value) {
            Update.Ready -> installApk(app, updateApk)
            is Update.Available, Update.Failed -> viewModelScope.launch {
                try {
                    _update.value = Update.Downloading(0f)
                    // Each progress callback replaces the state with a new Downloading value.
                    downloadApk(updateApk) { _update.value = Update.Downloading(it) }
                    installApk(app, updateApk)
                    _update.value = Update.Ready
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that clearing viewModelScope is not shown as
                    // Failed.
                    throw e
                } catch (_: Exception) {
                    _update.value = Update.Failed
                }
            }
            else -> Unit   // під час завантаження не чіпаємо
        }
    }

    fun signIn(activity: Activity) = launchAction {
        val uid = app.auth.signIn(activity)
        load(uid)
    }

    fun create(role: Role, childName: String) = launchAction {
        // Requires the NoFamily state; otherwise the cast fails and the generic error message
        // appears.
        val uid = (state.value as AppState.NoFamily).uid
        val family = app.families.createFamily(uid, role, childName.trim())
        enter(uid, family)
    }

    fun join(role: Role, code: String) = launchAction {
        val uid = (state.value as AppState.NoFamily).uid
        val family = app.families.joinFamily(uid, role, code)
        enter(uid, family)
    }

    fun leave() = launchAction {
        val s = state.value as AppState.InFamily
        // Reminders, shortcuts and the worker are cleared before the state switches to NoFamily,
        // and the pipelines then emit empty lists.
        app.families.leaveFamily(s.family.id, s.uid)
        app.reminders.clear()
        removeQuickShortcuts(app)
        SyncWorker.cancel(app)
        _state.value = AppState.NoFamily(s.uid)
    }

    private suspend fun load(uid: String?) {
        if (uid == null) { _state.value = AppState.SignedOut; return }
        enter(uid, app.families.findMyFamily(uid))
    }

    private fun enter(uid: String, family: Family?) {
        // getValue throws if uid is missing from memberRoles; every caller runs inside
        // launchAction, so this becomes an error message.
        _state.value = if (family == null) AppState.NoFamily(uid)
        else AppState.InFamily(family, uid, family.memberRoles.getValue(uid))
        // Оновлення типів сім'ї — раз на вхід, помилки ігноруються.
        if (family != null) {
            // Runs in its own coroutine, so the type upgrade neither holds the busy flag nor
            // reports errors.
            viewModelScope.launch { runCatching { app.families.upgradeTypes(family) } }
        }
    }

    private fun launchAction(block: suspend () -> Unit) {
        viewModelScope.launch {
            // The previous error is cleared at the start of each action.
            _error.value = null
            _busy.value = true
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: JoinException) {
                // The when covers both join reasons, so every JoinException maps to a message.
                _error.value = when (e.reason) {
                    JoinException.Reason.NOT_FOUND -> "Сім'ю з таким кодом не знайдено"
                    JoinException.Reason.FULL -> "У сім'ї вже двоє батьків"
                }
            } catch (_: GetCredentialException) {
                _error.value = "Не вдалося увійти"
            } catch (_: Exception) {
                _error.value = "Немає зв'язку, спробуйте ще раз"
            } finally {
                _busy.value = false
            }
            // Runs after success or any handled failure; for example, a network error during the
            // initial load leaves a message and moves Loading to SignedOut.
            if (_state.value is AppState.Loading) _state.value = AppState.SignedOut
        }
    }
}
