/*
 * A null text means the animation plays with no caption.
 */
package ua.ixtedex.domain

/**
 * Animation shown when an event is logged, with an optional caption.
 */
enum class Celebration(val text: String?) {
    CONFETTI("Ура! 🎉"),
    HEARTS(null),
    STARS("Солодких снів"),
    BUBBLES(null),
    BURST(null);
}
