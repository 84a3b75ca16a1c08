/*
 * Builds a plain-text report of a child's events, with one section per event type. Each section
 * has a heading with the count and a total, a gap line for types whose rule is ReminderRule.Days,
 * and one line per event from entryText. When a type names an effect type, each event line also
 * shows the matching effect event or "ще не було". The from and to dates only fill the header, and
 * events are not filtered by them here.
 */
package ua.ixtedex.domain

import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val PERIOD = DateTimeFormatter.ofPattern("dd.MM.yyyy")
private val ENTRY = DateTimeFormatter.ofPattern("dd.MM HH:mm")
private val TIME = DateTimeFormatter.ofPattern("HH:mm")

/**
 * Picks the plural form from the last one or two digits: 1 and 21 give "раз", 3 and 24 give
 * "рази", and 5 and 11 to 14 give "разів".
 */
fun timesWord(n: Int): String = when {
    n % 10 == 1 && n % 100 != 11 -> "раз"
    n % 10 in 2..4 && n % 100 !in 12..14 -> "рази"
    else -> "разів"
}

/** Кількість днів з одним десятковим знаком («2,4 дня»); цілі — разом зі словом «день» у потрібній формі. */
private fun daysLabel(days: Double): String {
    // Rounds to one decimal: 2.36 days becomes 23.6, rounds to 24, then 2.4.
    val rounded = Math.round(days * 10) / 10.0
    return if (rounded % 1.0 == 0.0) {
        val whole = rounded.toInt()
        "$whole ${dayWord(whole)}"
    } else {
        // Locale.ROOT fixes the dot as the separator so it can be swapped for a comma, giving "2,4
        // дня".
        String.format(Locale.ROOT, "%.1f", rounded).replace('.', ',') + " дня"
    }
}

/** Текстовий звіт за період: по рубриці на кожен тип подій у порядку [EventType.order]. */
fun doctorReport(
    childName: String,
    types: List<EventType>,
    events: List<Event>,
    from: LocalDate,
    to: LocalDate,
    zone: ZoneId,
): String {
    val header = "Звіт Крихти: $childName\n${PERIOD.format(from)} – ${PERIOD.format(to)}"

    val byTypeId = events.groupBy { it.typeId }
    val typeById = types.associateBy { it.id }
    // Types with no events are dropped, and events whose typeId matches no type never reach the
    // report.
    val sections = types.sortedBy { it.order }.mapNotNull { type ->
        val entries = byTypeId[type.id].orEmpty().sortedBy { it.at }
        if (entries.isEmpty()) return@mapNotNull null

        val block = mutableListOf<String>()
        val total = totalSuffix(type, entries)
        block += "${type.icon} ${type.name}: ${entries.size} ${timesWord(entries.size)}$total"

        if (type.rule is ReminderRule.Days && entries.size >= 2) {
            // Gaps are in days built from whole minutes: events 36 hours apart give 2160 / 1440 =
            // 1.5. The size check keeps the gap list non-empty for average and max.
            val gaps = entries.zipWithNext { a, b ->
                Duration.between(a.at, b.at).toMinutes() / 1440.0
            }
            block += "Проміжок між разами: у середньому ${daysLabel(gaps.average())}, " +
                "найдовший ${daysLabel(gaps.max())}"
        }

        val effectType = type.effectTypeId?.let(typeById::get)
        // effectAfter gets all events, not only this type's, so the effect can be of another type.
        // An unknown effectTypeId leaves the arrow part out entirely.
        entries.forEach { event ->
            val effectPart = effectType?.let { eff ->
                val suffix = effectAfter(event, events, eff.id)?.let(::effectText)
                    ?: "ще не було"
                " → ${eff.icon} $suffix"
            }.orEmpty()
            block += "${entryText(event, type, zone)}$effectPart"
        }

        block.joinToString("\n")
    }

    // Reached only when no type had any events.
    if (sections.isEmpty()) return header + "\n\nЗа цей період записів немає."

    return header + "\n\n" + sections.joinToString("\n\n")
}

/** Підсумок у заголовку рубрики: суми кількостей за одиницями, а якщо кількостей нема — загальна тривалість. */
private fun totalSuffix(type: EventType, entries: List<Event>): String {
    val amounts = entries.mapNotNull { e -> e.amount?.let { e to it } }
    val total = totalDuration(entries)
    if (amounts.isNotEmpty()) {
        // Amounts are summed per unit and joined with " і ". If any entry has an amount, the
        // duration total is not shown.
        return ", разом " + amounts.groupBy { (e, _) -> eventUnit(e, type) }
            .map { (unit, pairs) -> amountText(pairs.sumOf { it.second }, unit) }
            .joinToString(" і ")
    }
    return if (total.isZero) "" else ", разом ${durationText(total)}"
}

private fun entryText(event: Event, type: EventType, zone: ZoneId): String = buildString {
    append(ENTRY.format(event.at.atZone(zone)))
    event.endAt?.let { end ->
        append("–${TIME.format(end.atZone(zone))} (${durationText(Duration.between(event.at, end))})")
    }
    event.amount?.let { amount ->
        val u = eventUnit(event, type)
        append(" ${amountText(amount, u)}")
        if (isHigh(amount, u)) append(" (висока)")
    }
    event.note?.let { append(" — $it") }
}
