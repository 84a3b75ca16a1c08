package ua.ixtedex.domain

/** One rendered widget line: its text plus whether its interval is exceeded. */
data class WidgetLine(
    val text: String,
    val overdue: Boolean,
)
