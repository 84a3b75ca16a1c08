/*
 * Tells apart picking a date from picking a time.
 */
package ua.ixtedex.ui

internal enum class Picking { DATE, TIME }
