package ua.ixtedex.widget

import ua.ixtedex.R

// Кнопки рядка швидких дій — до 4, у порядку виводу
internal val BUTTONS = listOf(
    R.id.widget_quick_1, R.id.widget_quick_2, R.id.widget_quick_3, R.id.widget_quick_4,
)
