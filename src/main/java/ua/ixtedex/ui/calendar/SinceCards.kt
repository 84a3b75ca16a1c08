/*
 * Renders one bordered card for each visible type whose reminder rule is ReminderRule.Days. Each
 * card shows the time since that type's last event. For every TypeState, the day count from
 * daysSince is compared with rule.days to choose the border colour. The caller's now and zone
 * drive both that count and the sinceText line, so the colour and the text always agree.
 */
package ua.ixtedex.ui.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import ua.ixtedex.domain.ReminderRule
import ua.ixtedex.domain.TypeState
import ua.ixtedex.domain.daysSince
import ua.ixtedex.domain.sinceText
import ua.ixtedex.ui.theme.Nursery
import ua.ixtedex.ui.theme.crayon

/**
 * «Скільки часу з останнього разу» для видимих типів із правилом ReminderRule.Days.
 * Рамка картки підсвічується, коли з останньої події минуло щонайменше задану кількість днів.
 */
@Composable
fun SinceCards(typeStates: List<TypeState>, now: Instant, zone: ZoneId) {
    // Cards appear in the order of the input list, after hidden types and non-Days rules are
    // dropped.
    typeStates
        .filterNot { it.type.hidden }
        .filter { it.type.rule is ReminderRule.Days }
        .forEach { ts ->
            val rule = ts.type.rule as ReminderRule.Days
            val lastEventAt = ts.lastEventAt
            // A type with no recorded event falls back to 0 days.
            val daysSince = lastEventAt?.let { daysSince(it, now, zone) } ?: 0
            // The overdue test also requires a non-null lastEventAt, so a type never logged is
            // never highlighted. The threshold is inclusive: with rule.days = 3, a gap of exactly
            // 3 days is already overdue.
            val overdue = lastEventAt != null && daysSince >= rule.days
            val border = if (overdue) Nursery.bubblegum else Nursery.mint

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(24.dp))
                    .background(Nursery.paper)
                    .border(3.dp, border, RoundedCornerShape(24.dp))
                    .padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The sticker colour is looked up by the type's order, not by its position in this
                // filtered list.
                Sticker(ts.type.icon, Nursery.sticker(ts.type.order), 52.dp, -6f)
                Column {
                    Text(
                        "${ts.type.name}: останній раз",
                        style = MaterialTheme.typography.labelLarge,
                        color = Nursery.muted,
                    )
                    // sinceText receives the nullable lastEventAt itself. Only the first character
                    // of its result is uppercased; the rest is kept as returned.
                    Text(
                        sinceText(lastEventAt, now, zone).replaceFirstChar { ch -> ch.uppercase() },
                        fontFamily = crayon, color = Nursery.ink, fontSize = 26.sp,
                    )
                }
            }
        }
}
