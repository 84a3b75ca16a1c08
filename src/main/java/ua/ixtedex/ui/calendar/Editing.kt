/*
 * Because the interface is sealed, a when over the editor state must handle both creating and
 * editing.
 */
package ua.ixtedex.ui.calendar

import ua.ixtedex.domain.Event

/** What the editor works on: a new event, or an existing one. */
internal sealed interface Editing {
    data object New : Editing
    data class Existing(val event: Event) : Editing
}
