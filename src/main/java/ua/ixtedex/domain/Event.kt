/*
 * One logged occurrence of an event type: its time, author, optional note, amount with unit, and
 * an optional end that makes it a span.
 */
package ua.ixtedex.domain

import java.time.Instant

data class Event(
    val id: String,
    val typeId: String,
    val at: Instant,
    val note: String?,
    val byUid: String,
    val byRole: Role,
    /** Кількість; null — подія без кількості. */
    val amount: Double? = null,
    /** Кінець події-проміжку; null — точкова подія. */
    val endAt: Instant? = null,
    /** Одиниця [amount]. */
    val unit: String? = null,
)
