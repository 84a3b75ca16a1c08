/*
 * Converts Firestore document snapshots into family, event type, event and date reminder objects,
 * and turns event types and reminder rules back into maps for writing. Reading is lenient: missing
 * or wrongly typed fields become empty strings, false, zero, the epoch or null, so a partial
 * document still yields an object. Reminder rules round-trip through a "mode" key that toFirestore
 * writes and reminderRuleFrom reads.
 */
package ua.ixtedex.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import java.time.Instant
import ua.ixtedex.domain.DateReminder
import ua.ixtedex.domain.Event
import ua.ixtedex.domain.EventType
import ua.ixtedex.domain.Family
import ua.ixtedex.domain.ReminderRule
import ua.ixtedex.domain.Role

// ── Reminder — серіалізація ─────────────────────────────────────────

fun ReminderRule.toFirestore(): Map<String, Any> = when (this) {
    // Off writes only its mode. For Interval, listOfNotNull drops the until pair when until is
    // null, so no null value is written.
    ReminderRule.Off -> mapOf("mode" to "off")
    is ReminderRule.Interval -> listOfNotNull(
        "mode" to "interval",
        "hours" to hours,
        until?.let { "until" to it },
    ).toMap()
    is ReminderRule.Days -> mapOf("mode" to "days", "days" to days, "time" to time)
}

// Невідомий або неповний режим дає ReminderRule.Off
@Suppress("UNCHECKED_CAST")
fun reminderRuleFrom(map: Map<String, Any?>?): ReminderRule {
    // Accepts any Number and truncates it to Int, since Firestore returns whole numbers as Long. A
    // missing key or a null map gives null.
    fun num(key: String) = (map?.get(key) as? Number)?.toInt()
    // A branch yields null when a required field is missing, and the trailing elvis turns that
    // into Off. For example, {"mode":"days","days":2} with no time becomes Off.
    return when (map?.get("mode")) {
        "interval" -> num("hours")?.let {
            // The map is non-null here because mode matched. A missing or non-string until becomes
            // null, which means no end.
            ReminderRule.Interval(it, map["until"] as? String)
        }
        "days" -> {
            val days = num("days")
            val time = map["time"] as? String
            // Days needs both days and time.
            if (days != null && time != null) ReminderRule.Days(days, time) else null
        }
        else -> null
    } ?: ReminderRule.Off
}

// ── Family ──────────────────────────────────────────────────────────

fun DocumentSnapshot.toFamily(): Family = Family(
    id = id,
    childName = getString("childName") ?: "",
    code = getString("code") ?: "",
    members = (get("members") as? List<*>).orEmpty().filterIsInstance<String>(),
    memberRoles = ((get("memberRoles") as? Map<*, *>).orEmpty())
        .mapNotNull { (uid, role) -> Role.of(role as? String)?.let { r -> uid as String to r } }
        .toMap(),
    photo = getString("photo"),
    typesVersion = (getLong("typesVersion") ?: 0).toInt(),
)

// ── EventType ───────────────────────────────────────────────────────

@Suppress("UNCHECKED_CAST")
fun DocumentSnapshot.toEventType(): EventType = EventType(
    id = id,
    name = getString("name") ?: "",
    icon = getString("icon") ?: "",
    hidden = getBoolean("hidden") ?: false,
    order = (getLong("order") ?: 0).toInt(),
    rule = reminderRuleFrom(get("reminder") as? Map<String, Any?>),
    tags = (get("tags") as? List<*>).orEmpty().filterIsInstance<String>(),
    quick = getBoolean("quick") ?: false,
    unit = getString("unit"),
    hasEnd = getBoolean("hasEnd") ?: false,
    effectTypeId = getString("effectTypeId"),
    notifyFamily = getBoolean("notifyFamily") ?: false,
)

// ── Event ───────────────────────────────────────────────────────────

fun DocumentSnapshot.toEvent(): Event = Event(
    id = id,
    typeId = getString("typeId") ?: "",
    at = getTimestamp("at")?.toInstant() ?: Instant.EPOCH,
    note = getString("note"),
    byUid = getString("byUid") ?: "",
    byRole = Role.of(getString("byRole")) ?: Role.MAMA,
    amount = getDouble("amount"),
    endAt = getTimestamp("endAt")?.toInstant(),
    unit = getString("unit"),
)

/**
 * Null unit and effectTypeId are written as well, hence Any?. The id is not stored and is read
 * back from the snapshot id.
 */
fun EventType.toFirestore(): Map<String, Any?> = mapOf(
    "name" to name,
    "icon" to icon,
    "hidden" to hidden,
    "order" to order,
    "reminder" to rule.toFirestore(),
    "tags" to tags,
    "quick" to quick,
    "unit" to unit,
    "hasEnd" to hasEnd,
    "effectTypeId" to effectTypeId,
    "notifyFamily" to notifyFamily,
)

// ── DateReminder ────────────────────────────────────────────────────

fun DocumentSnapshot.toDateReminder(): DateReminder = DateReminder(
    id = id,
    title = getString("title") ?: "",
    at = getTimestamp("at")?.toInstant() ?: Instant.EPOCH,
)
