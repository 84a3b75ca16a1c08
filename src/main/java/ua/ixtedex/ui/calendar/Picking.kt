package ua.ixtedex.ui.calendar

/** Which end of a range is being picked. */
private enum class Picking { START, END }
