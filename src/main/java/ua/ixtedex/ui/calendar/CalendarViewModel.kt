/*
 * Keeps the calendar screen's state: the shown month and the selected day as state flows, plus
 * that month's events from the journal. flatMapLatest cancels the previous month's stream whenever
 * the month changes, so only the latest month's events reach monthEvents. The navigation methods
 * always set the month first, then the selected day.
 */
package ua.ixtedex.ui.calendar

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import ua.ixtedex.data.JournalRepository
import ua.ixtedex.domain.Event

/**
 * Holds the shown month and the selected day; events for the shown month
 * are streamed from the repository.
 */
class CalendarViewModel(private val journal: JournalRepository) : ViewModel() {

    /**
     * Read once, so both "now" values and every repository query use the same zone for the whole
     * life of the view model.
     */
    private val zone: ZoneId = ZoneId.systemDefault()

    private val _month = MutableStateFlow(YearMonth.now(zone))
    val month: StateFlow<YearMonth> = _month.asStateFlow()

    private val _selectedDay = MutableStateFlow(LocalDate.now(zone))
    val selectedDay: StateFlow<LocalDate> = _selectedDay.asStateFlow()

    // A failing repository stream yields an empty month instead of an error.
    @OptIn(ExperimentalCoroutinesApi::class)
    val monthEvents: StateFlow<List<Event>> = _month
        .flatMapLatest { journal.observeMonth(it, zone).catch { emit(emptyList()) } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * minusMonths rolls the year over, so January 2026 becomes December 2025.
     */
    fun prevMonth() = showMonth(_month.value.minusMonths(1))
    fun nextMonth() = showMonth(_month.value.plusMonths(1))

    fun select(day: LocalDate) { _selectedDay.value = day }

    /** Jumps to the month containing [day] and selects it. */
    fun showDay(day: LocalDate) {
        _month.value = YearMonth.from(day)
        _selectedDay.value = day
    }

    /** Shows [month], selecting today if it lies in it, otherwise the first day. */
    private fun showMonth(month: YearMonth) {
        _month.value = month
        val today = LocalDate.now(zone)
        // For example, if today is 3 June, moving to July selects 1 July, and moving back to June
        // selects 3 June.
        _selectedDay.value = if (YearMonth.from(today) == month) today else month.atDay(1)
    }
}
