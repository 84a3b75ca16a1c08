/*
 * Fixed option lists, exposed to Java through the ReminderRuleKt class.
 */
@file:JvmName("ReminderRuleKt")

package ua.ixtedex.domain

val INTERVAL_HOURS = listOf(1, 2, 3, 4, 6, 8, 12)

val DAYS_OPTIONS = (1..7).toList()

val COURSE_DAYS = listOf(3, 5, 7, 10, 14)
