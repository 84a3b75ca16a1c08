/*
 * Serializable local state for one user in one family; fields with defaults may be missing from
 * saved data and still decode.
 */
package ua.ixtedex.reminders

import kotlinx.serialization.Serializable
import ua.ixtedex.domain.Role
import ua.ixtedex.domain.TypeSnapshot

@Serializable
data class LocalState(
    val familyId: String,
    val uid: String,
    val role: Role,
    val types: List<TypeSnapshot> = emptyList(),
    val quietNights: Boolean = false,
    val dated: List<DatedSnapshot> = emptyList(),
    val familySeenAtMs: Long? = null,
)
