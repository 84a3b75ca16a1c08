package ua.ixtedex.domain

/**
 * Результат узгодження: знімки типів і типи, стан яких скинуто.
 */
data class Reconciled(
    val snapshots: List<TypeSnapshot>,
    /** Ідентифікатори скинутих типів. */
    val resetIds: Set<String>,
)
