/*
 * The five routes the UI can be on.
 */
package ua.ixtedex.ui

internal enum class Route { CALENDAR, TYPES, SETTINGS, STATS, SEARCH }
