/*
 * Edits a reminder's title, date and time in the given zone. The three values live in remembered
 * local state and are combined into one instant on every recomposition. The main dialog shows the
 * fields and opens one of two picker dialogs through `picking`. Each picker writes back the date
 * or time only on OK, and any dismiss clears `picking`. Save is enabled only for a non-blank title
 * and an instant later than now, and it passes the trimmed title and that instant to onSave.
 */
package ua.ixtedex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import ua.ixtedex.domain.DateReminder
import ua.ixtedex.ui.calendar.formatDay
import ua.ixtedex.ui.theme.Nursery
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * Введення дати/часу нагадування: поле назви + picker-и ([DatePickerDialog] для
 * дати та [TimePicker] для часу). Для нового нагадування `reminder` дорівнює null.
 */
@Composable
fun DateReminderDialog(
    reminder: DateReminder?,
    zone: ZoneId,
    onSave: (DateReminder) -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The stored instant is moved into `zone`, so the initial date and time are wall-clock values
    // there.
    val initAt = reminder?.at?.atZone(zone)
    var label by remember { mutableStateOf(reminder?.title ?: "") }
    // A new reminder starts at tomorrow in `zone`, at 10:00. `remember` has no keys, so a
    // different `reminder` argument does not reset these edits while the dialog stays composed.
    var date by remember { mutableStateOf(initAt?.toLocalDate() ?: LocalDate.now(zone).plusDays(1)) }
    var time by remember { mutableStateOf(initAt?.toLocalTime() ?: LocalTime.of(10, 0)) }
    var picking by remember { mutableStateOf<Picking?>(null) }

    // In a daylight-saving gap `atZone` shifts the time forward, so 02:30 in a skipped hour
    // becomes 03:30.
    val atInstant = date.atTime(time).atZone(zone).toInstant()
    // This is evaluated only on recomposition, so an open dialog left untouched keeps the result
    // it had at the last edit.
    val future = atInstant > Instant.now()

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onSave(DateReminder(reminder?.id ?: "", label.trim(), atInstant)) },
                enabled = label.isNotBlank() && future,
            ) { Text("Зберегти") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Скасувати") } },
        title = { Text(if (reminder == null) "Нове нагадування" else "Нагадування") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                OutlinedTextField(
                    value = label,
                    onValueChange = { label = it },
                    singleLine = true,
                    label = { Text("Назва") },
                    placeholder = { Text("Що саме?") },
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Pill(formatDay(date), Nursery.sky) { picking = Picking.DATE }
                    Pill("о " + "%02d:%02d".format(time.hour, time.minute), Nursery.sky) {
                        picking = Picking.TIME
                    }
                }
                // The warning uses the same `future` test that disables Save, so the message
                // explains why the button is off.
                if (!future) {
                    Text(
                        "Цей час уже минув",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Delete appears only for an existing reminder.
                if (reminder != null) TextButton(onClick = onDelete) { Text("Видалити") }
            }
        },
    )

    when (picking) {
        Picking.DATE -> {
            // DatePicker працює з мілісекундами опівночі за UTC.
            val pickerState = rememberDatePickerState(
                initialSelectedDateMillis =
                    date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
            )
            // The picker state exists only while this branch is composed, so each opening starts
            // from the current `date`.
            DatePickerDialog(
                onDismissRequest = { picking = null },
                confirmButton = {
                    TextButton(
                        onClick = {
                            pickerState.selectedDateMillis?.let {
                                // The selected millis are read back in UTC, the same offset used
                                // to build them, so the calendar day round-trips unchanged.
                                // Reading them in `zone` could shift the day by one in zones west
                                // of UTC.
                                date = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()
                            }
                            picking = null
                        },
                    ) { Text("OK") }
                },
                dismissButton = {
                    TextButton(onClick = { picking = null }) { Text("Скасувати") }
                },
            ) { DatePicker(state = pickerState) }
        }
        Picking.TIME -> {
            // The picker state is recreated on each opening, so the picker always starts at the
            // current `time`.
            val timeState = rememberTimePickerState(
                initialHour = time.hour,
                initialMinute = time.minute,
                is24Hour = true,
            )
            AlertDialog(
                onDismissRequest = { picking = null },
                confirmButton = {
                    TextButton(
                        onClick = {
                            time = LocalTime.of(timeState.hour, timeState.minute)
                            picking = null
                        },
                    ) { Text("OK") }
                },
                dismissButton = {
                    TextButton(onClick = { picking = null }) { Text("Скасувати") }
                },
                text = { TimePicker(state = timeState) },
            )
        }
        // When no picker is selected, only the main dialog is shown.
        null -> {}
    }
}
