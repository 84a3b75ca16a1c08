/*
 * Shows a bottom sheet for adding or editing one event on a given day and hands the chosen values
 * to the caller through callbacks. All input lives in remembered state inside EventEditor. The
 * tapped type tile sets the selected type, and that type decides which tag chips, amount field,
 * unit chips and end-time controls appear. Two dialogs sit outside the sheet: a time picker that
 * opens while `picking` is set, and a delete confirmation that opens while `confirmDelete` is
 * true. Saving reads the current state, drops the amount, unit and end when the selected type
 * doesn't use them, and calls onSave.
 */
package ua.ixtedex.ui.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.LocalTime
import ua.ixtedex.domain.Event
import ua.ixtedex.domain.EventType
import ua.ixtedex.domain.eventUnit
import ua.ixtedex.domain.formatAmount
import ua.ixtedex.domain.parseAmount
import ua.ixtedex.domain.parseTags
import ua.ixtedex.domain.toggleTag
import ua.ixtedex.domain.unitsOf
import ua.ixtedex.ui.theme.Nursery

/**
 * The add/edit bottom sheet: pick what happened, the time, an optional note, and an optional amount
 * (shown only for a type with units). For a `hasEnd` type it also takes an end time. Editing shows a
 * delete button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EventEditor(
    event: Event?,
    day: LocalDate,
    types: List<EventType>,
    initialTime: LocalTime,
    initialEnd: LocalTime?,
    lastUnit: (String) -> String?,
    onSave: (typeId: String, time: LocalTime, note: String, amount: Double?, unit: String?, end: LocalTime?) -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    // A new event starts with no type, which keeps Save disabled until a tile is tapped. These
    // `remember` calls have no keys, so a different `event` passed in while the sheet stays
    // composed does not reset them.
    var typeId by remember { mutableStateOf(event?.typeId) }
    var time by remember { mutableStateOf(initialTime) }
    var note by remember { mutableStateOf(event?.note ?: "") }
    // The amount is kept as raw text so half-typed input such as "1." can stay in the field; it is
    // parsed only for validation and on save.
    var amount by remember { mutableStateOf(event?.amount?.let { formatAmount(it) } ?: "") }
    var end by remember { mutableStateOf(initialEnd) }
    // Null means no time dialog is open; otherwise it says whether the dialog writes to `time` or
    // to `end`.
    var picking by remember { mutableStateOf<Picking?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The title tells a new event (null `event`) from an existing one.
            Text(
                if (event == null) "Що було?" else "Подія",
                style = MaterialTheme.typography.headlineMedium,
            )
            Text(formatDay(day), color = Nursery.muted)

            // With fixed 96dp tiles and at most three per row, the tiles wrap into a grid of up to
            // three columns.
            FlowRow(
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalArrangement = Arrangement.spacedBy(12.dp),
                maxItemsInEachRow = 3,
                modifier = Modifier.fillMaxWidth(),
            ) {
                types.forEach { t ->
                    TypeTile(t, selected = typeId == t.id) { typeId = t.id }
                }
            }

            // This is null while no type is picked or when `typeId` matches no entry in `types`;
            // then tags, units and the end controls are all hidden.
            val selectedType = types.firstOrNull { it.id == typeId }

            // Tags of the selected type; tapping one toggles it in the note.
            val tags = selectedType?.tags.orEmpty()
            if (tags.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    tags.forEach { tag ->
                        val selected = tag in parseTags(note)
                        FilterChip(
                            selected = selected,
                            onClick = { note = toggleTag(note, tag) },
                            label = { Text(tag) },
                        )
                    }
                }
            }

            // Units the editor offers for this type. The pick rides with the event.
            val units = selectedType?.let(::unitsOf).orEmpty()
            // The unit in play: the event's own, else the last one used for this type, else the first on
            // offer. Recomputed whenever the type changes.
            var unit by remember(typeId) {
                // For example, editing an event of type A with unit "ml" and then switching to
                // type B skips the event's unit because the types differ, tries lastUnit(B), and
                // falls back to B's first unit if that result isn't offered; switching back to A
                // gives "ml" again.
                mutableStateOf(
                    (event?.takeIf { it.typeId == typeId }?.let { eventUnit(it, selectedType) }
                        ?: typeId?.let(lastUnit))
                        ?.takeIf { it in units } ?: units.firstOrNull(),
                )
            }
            if (units.isNotEmpty()) {
                // A blank field is allowed and means no amount; only non-blank text that
                // parseAmount rejects is marked as an error.
                val bad = amount.isNotBlank() && parseAmount(amount) == null
                OutlinedTextField(
                    value = amount,
                    onValueChange = { amount = it },
                    label = {
                        Text(if (units.size == 1) "Скільки, ${units.first()}" else "Скільки")
                    },
                    singleLine = true,
                    isError = bad,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    shape = RoundedCornerShape(20.dp),
                    modifier = Modifier.fillMaxWidth(),
                )
                // With several units, they are offered as chips.
                if (units.size > 1) {
                    // A single unit needs no chips because it already shows in the label and
                    // `unit` falls back to it.
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        units.forEach { u ->
                            FilterChip(
                                selected = unit == u,
                                onClick = { unit = u },
                                label = { Text(u) },
                            )
                        }
                    }
                }
            }

            // Start time — or, for a `hasEnd` type, the start of the span. Tapping opens the picker.
            val startLabel = if (selectedType?.hasEnd == true) "Початок" else "Час"
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Setting `picking` opens the time dialog below on the next recomposition.
                OutlinedButton(onClick = { picking = Picking.START }) {
                    Text("$startLabel: ${clock(time)}")
                }
                // End time — only for the `hasEnd` types; the button beside it clears a set end.
                if (selectedType?.hasEnd == true) {
                    OutlinedButton(onClick = { picking = Picking.END }) {
                        // A dash stands in while no end time is set.
                        Text("Кінець: ${end?.let { clock(it) } ?: "—"}")
                    }
                    if (end != null) {
                        // Clearing the end sends null on save, so the event is stored without an
                        // end.
                        TextButton(onClick = { end = null }) { Text("×") }
                    }
                }
            }

            OutlinedTextField(
                value = note,
                onValueChange = { note = it },
                label = { Text("замітка · необов’язково") },
                shape = RoundedCornerShape(20.dp),
                modifier = Modifier.fillMaxWidth(),
            )

            // The button is enabled only when `typeId` is non-null, which is what `typeId!!`
            // relies on. A unit is sent only with a parsed amount. An end left over from a
            // previously selected hasEnd type is dropped when the current type lacks hasEnd.
            Button(
                onClick = {
                    val parsed = if (selectedType?.unit != null) parseAmount(amount) else null
                    onSave(
                        typeId!!,
                        time,
                        note,
                        parsed,
                        unit.takeIf { parsed != null },
                        if (selectedType?.hasEnd == true) end else null,
                    )
                },
                enabled = typeId != null && (selectedType?.unit == null || amount.isBlank() || parseAmount(amount) != null),
                modifier = Modifier.fillMaxWidth().height(56.dp),
            ) { Text("Зберегти") }

            // Only an existing event can be deleted, and the button first asks for confirmation.
            if (event != null) {
                TextButton(onClick = { confirmDelete = true }, modifier = Modifier.fillMaxWidth()) { Text("Видалити подію") }
            }
        }
    }

    // The time picker, chosen by which button was tapped: START → the start time, END → the end (or, when
    // there's no end yet, the start as a seed).
    picking?.let { which ->
        val start = if (which == Picking.END) end ?: time else time
        // The picker state is remembered inside the `picking` block, so it is forgotten when the
        // dialog closes and is seeded again from `start` on the next opening.
        val state = rememberTimePickerState(start.hour, start.minute, is24Hour = true)
        // OK builds the time from the picker's hour and minute with seconds at zero, writes it to
        // the field `which` names, and closes the dialog. Dismissing or cancelling leaves both
        // times unchanged.
        AlertDialog(
            onDismissRequest = { picking = null },
            confirmButton = {
                TextButton(onClick = {
                    val chosen = LocalTime.of(state.hour, state.minute)
                    if (which == Picking.END) end = chosen else time = chosen
                    picking = null
                }) { Text("ОК") }
            },
            dismissButton = { TextButton(onClick = { picking = null }) { Text("Скасувати") } },
            text = { TimePicker(state = state) },
        )
    }

    if (confirmDelete) {
        // Confirming calls onDelete straight away; cancelling or tapping outside only hides the
        // dialog.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = { TextButton(onClick = onDelete) { Text("Видалити") } },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Скасувати") } },
            title = { Text("Видалити подію?") },
        )
    }
}

/**
 * Formats as zero-padded 24-hour time, e.g. 7:05 becomes "07:05"; seconds are not shown.
 */
private fun clock(t: LocalTime): String = "%02d:%02d".format(t.hour, t.minute)

@Composable
private fun TypeTile(
    type: EventType,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The clip comes before the background so the highlight gets the rounded corners. The selected
    // tile gets a sky fill and a 3dp border, and an unselected tile has neither.
    Column(
        modifier = Modifier
            .width(96.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(if (selected) Nursery.sky else Color.Transparent)
            .border(
                width = if (selected) 3.dp else 0.dp,
                color = if (selected) Nursery.bubblegum else Color.Transparent,
                shape = RoundedCornerShape(24.dp),
            )
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The sticker colour is chosen from `type.order`, and the selected tile's sticker tilts by
        // -6 degrees.
        Sticker(type.icon, Nursery.sticker(type.order), size = 56.dp, tilt = if (selected) -6f else 0f)
        // Limiting the name to one line keeps tiles with long names the same height.
        Text(type.name, style = MaterialTheme.typography.labelMedium, maxLines = 1)
    }
}
