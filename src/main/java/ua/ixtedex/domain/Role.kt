/*
 * Roles keyed by id; of returns null for unknown or null ids.
 */
package ua.ixtedex.domain

enum class Role(val id: String, val label: String) {
    MAMA("mama", "мама"),
    TATO("tato", "тато"),
    ;

    companion object {
        fun of(id: String?): Role? = entries.find { it.id == id }
    }
}
