package ua.ixtedex.domain

/** The icons shown in a day cell and the number of those left out. */
data class DayIcons(
    val icons: List<String>,
    val extra: Int,
)
