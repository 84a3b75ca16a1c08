/*
 * Sealed set of reminder modes; each SerialName gives the tag that marks the variant in serialized
 * form, and the text functions branch on it.
 */
package ua.ixtedex.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface ReminderRule {
    @Serializable
    @SerialName("interval")
    data class Interval(
        val hours: Int,
        val until: String? = null,
    ) : ReminderRule

    @Serializable
    @SerialName("days")
    data class Days(
        val days: Int,
        val time: String,
    ) : ReminderRule

    /**
     * Singleton variant with no settings, encoded only by its off tag.
     */
    @Serializable
    @SerialName("off")
    data object Off : ReminderRule
}
