/*
 * Pairs a celebration kind with the icon string shown for it.
 */
package ua.ixtedex.ui.calendar

import ua.ixtedex.domain.Celebration

internal class Cheer(val kind: Celebration, val icon: String)
