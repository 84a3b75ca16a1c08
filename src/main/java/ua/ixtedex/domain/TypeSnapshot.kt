/*
 * Serializable snapshot of an event type, with event times kept as nullable epoch milliseconds.
 */
package ua.ixtedex.domain

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding.
 */
@Serializable
data class TypeSnapshot(
    val id: String,
    val name: String,
    val icon: String,
    val hidden: Boolean,
    val rule: ReminderRule,
    val lastEventAtMs: Long?,
    val repeatAtMs: Long? = null,
    val quick: Boolean = false,
)
