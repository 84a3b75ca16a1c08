/*
 * Serializable record pairing an id and title with a millisecond timestamp.
 */
package ua.ixtedex.reminders

import kotlinx.serialization.Serializable

@Serializable data class DatedSnapshot(val id: String, val title: String, val atMs: Long)
