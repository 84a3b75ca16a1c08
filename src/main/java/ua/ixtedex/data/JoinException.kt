/*
 * Signals a failed join, using the reason's name as the message.
 */
package ua.ixtedex.data

/** Причини відмови приєднатися. */
class JoinException(val reason: Reason) : Exception(reason.name) {
    enum class Reason { NOT_FOUND, FULL }
}
