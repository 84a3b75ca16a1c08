/*
 * Shows the event types as tappable rows sorted by their order, each with an icon sticker, its
 * name and either a hidden marker or a reminder summary from ruleLabel. Tapping a row or the add
 * button puts a type into the editing state, which opens TypeEditor after the list. Saving passes
 * the edited type to journal.saveType and then clears editing, while cancelling only clears it.
 */
package ua.ixtedex.ui.types

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import ua.ixtedex.data.JournalRepository
import ua.ixtedex.domain.EventType
import ua.ixtedex.domain.ReminderRule
import ua.ixtedex.domain.dayWord
import ua.ixtedex.ui.calendar.RoundButton
import ua.ixtedex.ui.calendar.Sticker
import ua.ixtedex.ui.calendar.formatDay
import ua.ixtedex.ui.theme.Nursery

/**
 * For Interval, the end of the course is added only when until is non-null; that value goes
 * through LocalDate.parse, so it must be ISO date text or the call throws. For Days, dayWord
 * supplies the word form that matches the count.
 */
fun ruleLabel(rule: ReminderRule): String = when (rule) {
    ReminderRule.Off -> "Без нагадувань"
    is ReminderRule.Interval ->
        "Кожні ${rule.hours} год" +
            (rule.until?.let { ", курс до ${formatDay(LocalDate.parse(it))}" } ?: "")
    is ReminderRule.Days ->
        "Нагадати, якщо не було ${rule.days} ${dayWord(rule.days)}, о ${rule.time}"
}

@Composable
fun TypesScreen(types: List<EventType>, journal: JournalRepository, onBack: () -> Unit) {
    // Null means no editor is shown; otherwise it holds the type being edited or a new blank one.
    var editing by remember { mutableStateOf<EventType?>(null) }
    val muted = MaterialTheme.colorScheme.onSurfaceVariant

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            RoundButton("‹", Nursery.lilac, onBack)
            Text("Типи подій", style = MaterialTheme.typography.headlineMedium)
        }

        types.sortedBy { it.order }.forEach { type ->
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(Nursery.paper)
                    .clickable { editing = type }
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Hidden types always get the sky colour; visible ones get a colour picked by
                // their order.
                Sticker(type.icon, if (type.hidden) Nursery.sky else Nursery.sticker(type.order), 44.dp)
                Column(Modifier.weight(1f)) {
                    Text(type.name,
                        color = if (type.hidden) muted else Nursery.ink,
                        style = MaterialTheme.typography.titleMedium)
                    Text(
                        if (type.hidden) "Приховано" else ruleLabel(type.rule),
                        color = muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }

        // A new type has empty strings, is not hidden, has the Off rule and takes the order one
        // past the current maximum. With no types, maxOfOrNull gives null, so the order is 0; with
        // orders 0, 1 and 4 it becomes 5.
        Button(onClick = {
            editing = EventType("", "", "", false,
                (types.maxOfOrNull { it.order } ?: -1) + 1, ReminderRule.Off)
        }) { Text("+ Новий тип") }
    }

    editing?.let { type ->
        key(type.id, type.order) {
            TypeEditor(type, types, { journal.saveType(it); editing = null }, { editing = null })
        }
    }
}
