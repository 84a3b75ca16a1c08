package ua.ixtedex.domain

/** A family. Pure domain model. */
data class Family(
    val id: String,
    val childName: String,
    val code: String,
    val members: List<String>,
    val memberRoles: Map<String, Role>,
    val photo: String? = null,
    // Version counter for the family's event types; defaults to 0.
    val typesVersion: Int = 0,
)
