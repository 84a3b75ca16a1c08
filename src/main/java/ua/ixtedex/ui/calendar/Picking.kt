package ua.ixtedex.ui.calendar

/** Which end of a range is being picked. */
internal enum class Picking { START, END }
