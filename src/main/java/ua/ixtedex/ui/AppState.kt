/*
 * The top-level app states: loading, signed out, signed in without a family, or a member of a
 * family with a role.
 */
package ua.ixtedex.ui

import ua.ixtedex.domain.Family
import ua.ixtedex.domain.Role

sealed interface AppState {
    data object Loading : AppState
    data object SignedOut : AppState
    data class NoFamily(val uid: String) : AppState

    data class InFamily(val family: Family, val uid: String, val role: Role) : AppState
}
