package ua.ixtedex.domain

/**
 * A grid button. Pure domain model with a typed [ReminderRule].
 *
 * `tags` is open-ended (e.g. "eaten"). [unit] is optional.
 */
data class EventType(
    val id: String,
    val name: String,
    val icon: String,
    val hidden: Boolean,
    val order: Int,
    val rule: ReminderRule,
    val tags: List<String> = emptyList(),
    val quick: Boolean = false,
    val unit: String? = null,
    val hasEnd: Boolean = false,
    val effectTypeId: String? = null,
    val notifyFamily: Boolean = false,
)
