/*
 * Shows a search screen that loads the whole journal once and then filters it in memory against
 * the typed query, listing the matches as tappable rows that open the event's day. The query is
 * kept with rememberSaveable. The loaded events and the failure flag are plain remembered state,
 * so they reload whenever the screen is recreated. Events stay null until loading ends, which lets
 * the status line tell "still loading" apart from "no results".
 */
package ua.ixtedex.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import ua.ixtedex.data.JournalRepository
import ua.ixtedex.domain.Event
import ua.ixtedex.domain.EventType
import ua.ixtedex.domain.matches
import ua.ixtedex.ui.calendar.RoundButton
import ua.ixtedex.ui.calendar.Sticker
import ua.ixtedex.ui.calendar.formatDay
import ua.ixtedex.ui.calendar.formatTime
import ua.ixtedex.ui.theme.Nursery

@Composable
fun SearchScreen(
    types: List<EventType>,
    journal: JournalRepository,
    onOpenDay: (LocalDate) -> Unit,
    onBack: () -> Unit,
) {
    // One zone serves both for picking each event's local date and for formatting its time, so the
    // day that opens matches the time shown.
    val zone = ZoneId.systemDefault()
    // An event whose typeId is not among types looks up as null, and the row code falls back from
    // that.
    val typesById = types.associateBy { it.id }
    var query by rememberSaveable { mutableStateOf("") }
    // Null means not yet loaded; an empty list means either nothing was stored or the load failed.
    var events by remember { mutableStateOf<List<Event>?>(null) }
    var failed by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }

    // The Unit key runs this once per entry into composition, not on every query change.
    LaunchedEffect(Unit) {
        // Focus the field first, then load the journal.
        focus.requestFocus()
        try {
            events = journal.fetchAll()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            failed = true
            // Setting an empty list ends the null loading state, so filtering always has a list to
            // work on.
            events = emptyList()
        }
    }

    // Recomputed on every recomposition, over all loaded events, with a possibly null type.
    val found = (events ?: emptyList())
        .filter { matches(it, typesById[it.typeId], query) }

    Column(
        modifier = Modifier.fillMaxSize().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            RoundButton("‹", Nursery.lilac, onBack)
            Text("Пошук", style = MaterialTheme.typography.headlineMedium)
        }
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            placeholder = { Text("Пошук…") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().focusRequester(focus),
        )

        // Branch order matters: a failed load also leaves events empty, so the failure check must
        // come first or the blank-query branch would hide the error.
        val message = when {
            failed -> "Не вдалось завантажити записи, спробуйте ще раз"
            events == null -> "Завантажую записи…"
            query.isBlank() -> null
            found.isEmpty() -> "Нічого не знайдено"
            else -> null
        }
        if (message != null) {
            Text(message, color = Nursery.muted)
        }

        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keying by event id keeps row identity as the filter changes, so ids must be unique
            // within the list.
            items(found, key = { it.id }) { e ->
                val type = typesById[e.typeId]
                // Converting in the zone can move the date: an instant of 23:30 UTC in a UTC+2
                // zone falls on the next local day.
                val day = e.at.atZone(zone).toLocalDate()
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(20.dp))
                        .background(Nursery.paper)
                        .clickable { onOpenDay(day) }
                        .padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // A missing type gives an empty icon and the colour for order 0.
                    Sticker(type?.icon ?: "", Nursery.sticker(type?.order ?: 0), 40.dp)
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "${type?.name ?: ""}, ${formatDay(day)} ${day.year}, ${formatTime(e.at, zone)}",
                            style = MaterialTheme.typography.titleSmall,
                        )
                        e.note?.let {
                            Text(it, style = MaterialTheme.typography.bodyMedium, color = Nursery.muted)
                        }
                    }
                }
            }
        }
    }
}
