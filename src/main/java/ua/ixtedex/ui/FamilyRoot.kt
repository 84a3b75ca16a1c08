/*
 * Renders the signed-in area for one family. It builds that family's journal and a
 * CalendarViewModel, collects app-wide state from AppViewModel, and shows one of five screens
 * chosen by a saved route value. Every screen other than the calendar gets a back callback that
 * returns to the calendar. The search screen first moves the calendar to the chosen day.
 * Permission flags are refreshed on each resume and passed down to the calendar.
 */
package ua.ixtedex.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ua.ixtedex.ui.calendar.CalendarScreen
import ua.ixtedex.ui.calendar.CalendarViewModel
import ua.ixtedex.ui.search.SearchScreen
import ua.ixtedex.ui.stats.StatsScreen
import ua.ixtedex.ui.types.TypesScreen

/**
 * The signed-in shell. Holds the active [ua.ixtedex.data.JournalRepository] and the
 * in-memory [Route], and swaps screens.
 */
@Composable
fun FamilyRoot(session: AppState.InFamily, vm: AppViewModel) {
    val familyId = session.family.id
    // The repository for this family comes from the AppViewModel.
    val journal = remember(familyId) { vm.journal(familyId) }
    // Keyed by familyId, so a different family gets its own CalendarViewModel built over its own
    // journal instead of reusing the previous family's instance.
    val calendarVm: CalendarViewModel = viewModel(
        key = familyId,
        factory = viewModelFactory { initializer { CalendarViewModel(journal) } },
    )
    val typeStates by vm.typeStates.collectAsStateWithLifecycle()
    val update by vm.update.collectAsStateWithLifecycle()
    val dateReminders by vm.dateReminders.collectAsStateWithLifecycle()
    // remember keeps one flow instance across recompositions, so collection does not restart;
    // session.family is shown until the flow first emits.
    val family by remember(familyId) { vm.observeFamily(familyId) }
        .collectAsStateWithLifecycle(session.family)

    // rememberSaveable keeps the current screen across configuration changes. The first
    // composition always opens the calendar.
    var route by rememberSaveable { mutableStateOf(Route.CALENDAR) }

    // Back on any screen other than the calendar pops to the calendar.
    BackHandler(enabled = route != Route.CALENDAR) { route = Route.CALENDAR }

    val context = LocalContext.current
    // Both flags count as granted until the first resume check replaces them.
    var exactAlarmsAllowed by remember { mutableStateOf(true) }
    var notificationsAllowed by remember { mutableStateOf(true) }
    // Re-checked on every resume, since either permission may be changed in system
    // Settings while the app is in the background.
    LifecycleResumeEffect(Unit) {
        // Reading these in the resume effect also covers the first start, because the effect runs
        // on the initial resume.
        exactAlarmsAllowed = vm.canScheduleExactAlarms()
        notificationsAllowed = NotificationManagerCompat.from(context).areNotificationsEnabled()
        // No cleanup is needed, because the block only reads values into local state.
        onPauseOrDispose { }
    }

    when (route) {
        Route.CALENDAR -> CalendarScreen(
            session = session,
            family = family,
            journal = journal,
            vm = calendarVm,
            typeStates = typeStates,
            dateReminders = dateReminders,
            exactAlarmsAllowed = exactAlarmsAllowed,
            notificationsAllowed = notificationsAllowed,
            update = update,
            onUpdate = vm::installUpdate,
            onPhotoPicked = vm::setPhoto,
            onOpenTypes = { route = Route.TYPES },
            onOpenSettings = { route = Route.SETTINGS },
            onOpenStats = { route = Route.STATS },
            onOpenSearch = { route = Route.SEARCH },
        )
        // Stats, types and search receive only the type definitions, taken from the type states.
        // Stats also shares calendarVm with the calendar screen.
        Route.STATS -> StatsScreen(
            types = typeStates.map { it.type },
            journal = journal,
            calendarVm = calendarVm,
            onBack = { route = Route.CALENDAR },
        )
        Route.TYPES -> TypesScreen(
            types = typeStates.map { it.type },
            journal = journal,
            onBack = { route = Route.CALENDAR },
        )
        // A result jumps to its day: pin the calendar there and pop back to it.
        Route.SEARCH -> SearchScreen(
            types = typeStates.map { it.type },
            journal = journal,
            onOpenDay = { day -> calendarVm.showDay(day); route = Route.CALENDAR },
            onBack = { route = Route.CALENDAR },
        )
        Route.SETTINGS -> SettingsScreen(
            session = session,
            family = family,
            vm = vm,
            onBack = { route = Route.CALENDAR },
        )
    }
}
