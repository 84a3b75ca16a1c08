/*
 * Edits one EventType in a modal bottom sheet. Each editable property is copied into its own local
 * state when the editor first composes, changed through text fields, switches and chips, and
 * merged back with type.copy only when the save button is pressed. The full list of types supplies
 * the candidates for the linked follow-up type. The reminder is a ReminderRule whose variant
 * decides which sub-controls appear, and a separate time-picker dialog, composed outside the
 * sheet, rewrites the time of a Days rule. Dismissing the sheet calls onDismiss and drops every
 * local change.
 */
package ua.ixtedex.ui.types

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.LocalTime
import ua.ixtedex.domain.COURSE_DAYS
import ua.ixtedex.domain.DAYS_OPTIONS
import ua.ixtedex.domain.EMOJI
import ua.ixtedex.domain.EventType
import ua.ixtedex.domain.INTERVAL_HOURS
import ua.ixtedex.domain.ReminderRule
import ua.ixtedex.domain.dayWord
import ua.ixtedex.domain.parseTags
import ua.ixtedex.ui.calendar.formatDay

/**
 * Starting time for a newly chosen Days rule, in the HH:mm form that LocalTime.parse reads back
 * when the time picker opens.
 */
private const val DEFAULT_TIME = "10:00"

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TypeEditor(
    type: EventType,
    types: List<EventType>,
    onSave: (EventType) -> Unit,
    onDismiss: () -> Unit,
) {
    // Each field is seeded from type only once, because remember has no key; if the caller passes
    // another type while this editor stays composed, the old values remain unless the call site is
    // keyed by that type.
    var name by remember { mutableStateOf(type.name) }
    // A type without an icon starts with the first emoji preselected, so the grid always shows a
    // highlighted choice and saving writes a non-empty icon.
    var icon by remember { mutableStateOf(type.icon.ifEmpty { EMOJI.first() }) }
    var hidden by remember { mutableStateOf(type.hidden) }
    var rule by remember { mutableStateOf(type.rule) }
    // Tags are edited as one comma-joined string and turned back into a list by parseTags only at
    // save time.
    var tags by remember { mutableStateOf(type.tags.joinToString(", ")) }
    var quick by remember { mutableStateOf(type.quick) }
    // A null unit is edited as an empty string; save maps a blank value back to null.
    var unit by remember { mutableStateOf(type.unit ?: "") }
    var hasEnd by remember { mutableStateOf(type.hasEnd) }
    var effectTypeId by remember { mutableStateOf(type.effectTypeId) }
    var notifyFamily by remember { mutableStateOf(type.notifyFamily) }
    // Requests the time-picker dialog; the dialog is composed only while the rule is a Days rule.
    var pickTime by remember { mutableStateOf(false) }
    // Skipping the partially expanded state makes the sheet open straight at full height instead
    // of stopping halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(
                name,
                { name = it },
                Modifier.fillMaxWidth(),
                label = { Text("Назва") },
                singleLine = true,
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The tile whose emoji equals the current icon gets the primary-container
                // background; tapping any tile replaces the choice.
                EMOJI.forEach { e ->
                    Box(
                        Modifier
                            .size(40.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(
                                if (e == icon) MaterialTheme.colorScheme.primaryContainer
                                else MaterialTheme.colorScheme.surface,
                            )
                            .clickable { icon = e },
                        contentAlignment = Alignment.Center,
                    ) { Text(e, fontSize = 22.sp) }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Приховати", Modifier.weight(1f))
                Switch(hidden, { hidden = it })
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("У швидкому записі")
                    Text(
                        "Довге натискання на іконку Крихти, до 4 типів",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Flips only this type's flag; this editor does not count how many other types are
                // already marked quick.
                Switch(quick, { quick = it })
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Сповіщати іншого з батьків")
                    Text(
                        "Коли хтось запише цю подію, інший дізнається протягом ~15 хв",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Switch(notifyFamily, { notifyFamily = it })
            }
            OutlinedTextField(
                tags,
                { tags = it },
                Modifier.fillMaxWidth(),
                label = { Text("Поля форми (через кому)") },
                placeholder = { Text("Час, коментар, ліворуч, праворуч, пучер, обсяг мл") },
            )
            OutlinedTextField(
                unit,
                { unit = it },
                Modifier.fillMaxWidth(),
                label = { Text("Підпис значення") },
                placeholder = { Text("мл") },
                supportingText = {
                    Text("Показується у плитці замість тривалості, напр. \"мл\" або \"€\"")
                },
                singleLine = true,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Має початок і кінець")
                    Text(
                        "Як сон: видно тривалість і суму за добу",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Switch(hasEnd, { hasEnd = it })
            }
            // Other visible types this one can be linked to.
            val others = types.filter { it.id != type.id && !it.hidden }.sortedBy { it.name }
            // With no candidates the whole link section is skipped and effectTypeId is saved
            // unchanged. A stored link to a type that is now hidden matches no chip, yet it is
            // still kept unless the user picks another chip.
            if (others.isNotEmpty()) {
                Text("Показувати, через скільки після цього було", style = MaterialTheme.typography.titleMedium)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Selected whenever no link is stored; tapping it clears the link to null.
                    FilterChip(effectTypeId == null, { effectTypeId = null }, label = { Text("Нікого") })
                    others.forEach { t ->
                        FilterChip(
                            effectTypeId == t.id,
                            { effectTypeId = t.id },
                            label = { Text("${t.icon} ${t.name}") },
                        )
                    }
                }
            }
            Text("Нагадування", style = MaterialTheme.typography.titleMedium)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(rule == ReminderRule.Off, { rule = ReminderRule.Off }, label = { Text("Нема") })
                // Tapping this chip always builds a fresh Interval from the third INTERVAL_HOURS
                // entry, even when an Interval is already selected, so earlier hour and course
                // choices are replaced.
                FilterChip(
                    rule is ReminderRule.Interval,
                    { rule = ReminderRule.Interval(INTERVAL_HOURS[2]) },
                    label = { Text("Через час") },
                )
                // Likewise, every tap resets to a three-day rule at DEFAULT_TIME.
                FilterChip(
                    rule is ReminderRule.Days,
                    { rule = ReminderRule.Days(3, DEFAULT_TIME) },
                    label = { Text("Днями") },
                )
            }

            // Binding rule to r gives a smart-cast snapshot; each chip builds its new rule with
            // r.copy, so changing one setting keeps the other fields of the same variant.
            when (val r = rule) {
                ReminderRule.Off -> Unit
                is ReminderRule.Interval -> {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        INTERVAL_HOURS.forEach { h ->
                            FilterChip(r.hours == h, { rule = r.copy(hours = h) }, label = { Text("$h год") })
                        }
                    }
                    Text("Курс", style = MaterialTheme.typography.titleSmall)
                    // Read on every recomposition, so the course chips always count from the day
                    // the sheet is on screen.
                    val today = LocalDate.now()
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Selected only while until is null, which is the open-ended choice.
                        FilterChip(r.until == null, { rule = r.copy(until = null) }, label = { Text("Доки не зупиню") })
                        COURSE_DAYS.forEach { d ->
                            val iso = today.plusDays(d - 1L).toString()
                            FilterChip(
                                r.until == iso,
                                { rule = r.copy(until = iso) },
                                label = { Text("$d ${dayWord(d)}") },
                            )
                        }
                    }
                    // until is stored as an ISO date string, the format LocalDate.toString writes
                    // above and LocalDate.parse expects here.
                    r.until?.let {
                        val end = LocalDate.parse(it)
                        Text(
                            "Нагадування вимкнеться після ${formatDay(end)}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                is ReminderRule.Days -> {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        DAYS_OPTIONS.forEach { d ->
                            FilterChip(r.days == d, { rule = r.copy(days = d) }, label = { Text("$d ${dayWord(d)}") })
                        }
                    }
                    // Only sets the flag; the dialog itself is composed after the sheet.
                    OutlinedButton(onClick = { pickTime = true }) { Text("Нагадати о ${r.time}") }
                }
            }

            // Everything not edited here is carried over from the original type by copy. Name and
            // unit are trimmed, and the button stays disabled while the name is blank, so a
            // whitespace-only name can never be saved.
            Button(
                onClick = {
                    onSave(
                        type.copy(
                            name = name.trim(), icon = icon, hidden = hidden,
                            rule = rule, tags = parseTags(tags), quick = quick,
                            unit = unit.trim().ifEmpty { null },
                            hasEnd = hasEnd,
                            effectTypeId = effectTypeId,
                            notifyFamily = notifyFamily,
                        ),
                    )
                },
                enabled = name.isNotBlank(),
            ) { Text("Зберегти") }
        }
    }

    // The dialog needs the Days rule itself; the cast yields null for any other variant, so a
    // leftover pickTime flag shows nothing.
    val days = rule as? ReminderRule.Days
    if (pickTime && days != null) {
        // The stored time must be in a form LocalTime.parse accepts, such as DEFAULT_TIME or the
        // value written on confirm.
        val ruleTime = LocalTime.parse(days.time)
        // Created inside the if, this picker state exists only while the dialog is open, so each
        // opening starts from the rule's current time and a cancelled pick leaves nothing behind.
        val timeState = rememberTimePickerState(ruleTime.hour, ruleTime.minute, is24Hour = true)
        // Confirm formats the picker back to zero-padded HH:mm (hour 7, minute 5 becomes 07:05)
        // and copies it into the captured Days rule, keeping its day count. Cancel or dismiss only
        // clears the flag.
        AlertDialog(
            onDismissRequest = { pickTime = false },
            confirmButton = {
                TextButton(onClick = {
                    rule = days.copy(time = "%02d:%02d".format(timeState.hour, timeState.minute))
                    pickTime = false
                }) { Text("Готово") }
            },
            dismissButton = { TextButton(onClick = { pickTime = false }) { Text("Скасувати") } },
            text = { TimePicker(state = timeState) },
        )
    }
}
