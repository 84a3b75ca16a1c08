/*
 * Declares the preset event types and the ordered default list. It also holds text helpers shared
 * by notes and unit templates: parseTags splits comma lists, and toggleTag rewrites a note.
 * quickTypes picks visible quick types by order, capped at four. With the presets that gives
 * TOILET (order 2) and LAXATIVE (order 6). toSnapshot flattens a TypeState into a TypeSnapshot,
 * storing the last event as epoch milliseconds or null.
 */
package ua.ixtedex.domain

const val TYPES_VERSION = 6

// Предустановлені типи.
val TOILET = EventType("", "Туалет", "🚽", hidden = false, order = 2,
    rule = ReminderRule.Days(days = 3, time = "10:00"),
    tags = listOf("твердий", "нормальний", "рідкий"), quick = true)
/**
 * It has two units, and eventUnit defaults to the first.
 */
val LAXATIVE = EventType("", "Проносне", "💧", hidden = false, order = 6,
    rule = ReminderRule.Off, quick = true, unit = "мл, г")
val MEDICINE = EventType("", "Ліки", "💊", hidden = false, order = 1,
    rule = ReminderRule.Off, unit = "мл")
/**
 * This is the only preset with hasEnd, so dayValues reports hours for it rather than counts.
 */
val SLEEP = EventType("", "Сон", "😴", hidden = false, order = 3,
    rule = ReminderRule.Off, hasEnd = true)
val WEIGHT = EventType("", "Вага", "⚖️", hidden = false, order = 7,
    rule = ReminderRule.Off, unit = "кг")
val TEMPERATURE = EventType("", "Температура", "🌡️", hidden = false, order = 5,
    rule = ReminderRule.Off, unit = "°C")
val HEIGHT = EventType("", "Зріст", "📏", hidden = false, order = 8,
    rule = ReminderRule.Off, unit = "см")

/**
 * Типи за замовчуванням. У кожного id порожній.
 */
val DEFAULT_TYPES: List<EventType> = listOf(
    EventType("", "Годування", "🍼", hidden = false, order = 0, rule = ReminderRule.Off),
    MEDICINE,
    TOILET,
    SLEEP,
    EventType("", "Купання", "🛁", hidden = false, order = 4, rule = ReminderRule.Off),
    TEMPERATURE,
    LAXATIVE,
    WEIGHT,
    HEIGHT,
)

/**
 * Теги з тексту через кому, обрізані, без порожніх: "а, б, " → [а, б].
 */
fun parseTags(text: String): List<String> =
    text.split(',').map(String::trim).filter(String::isNotEmpty)

/**
 * Тап по чипу: є в нотатці — зняти, немає — додати в кінець. Сепаратор ", ".
 */
fun toggleTag(note: String, tag: String): String {
    // The note is re-normalised on every toggle. Blank pieces vanish and spacing becomes ", ",
    // e.g. ("а,б", "в") gives "а, б, в".
    val tags = parseTags(note)
    // Matching is exact after trimming. List minus drops only the first occurrence, so a
    // duplicated tag survives one toggle.
    val next = if (tag in tags) tags - tag else tags + tag
    return next.joinToString(", ")
}

// Швидкі типи: видимі з quick, за порядком, не більше 4.
fun quickTypes(types: List<EventType>): List<EventType> =
    types.filter { it.quick && !it.hidden }.sortedBy(EventType::order).take(4)

// Знімок стану типу.
fun TypeState.toSnapshot() = TypeSnapshot(
    id = type.id,
    name = type.name,
    icon = type.icon,
    hidden = type.hidden,
    rule = type.rule,
    lastEventAtMs = lastEventAt?.toEpochMilli(),
    quick = type.quick,
)
