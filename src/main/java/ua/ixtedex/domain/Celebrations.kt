/*
 * Maps a type's icon to a celebration by exact string match, with BURST for unlisted icons; Java
 * callers reach it through CelebrationKt.
 */
@file:JvmName("CelebrationKt")

package ua.ixtedex.domain

fun celebrationFor(icon: String): Celebration = when (icon) {
    "🚽", "🧷" -> Celebration.CONFETTI
    "🛁", "🧼", "🪥" -> Celebration.BUBBLES
    "😴", "🛏️", "🌙" -> Celebration.STARS
    "🍎", "🍼", "🤱", "🧃", "🥕", "🥣" -> Celebration.HEARTS
    else -> Celebration.BURST
}
