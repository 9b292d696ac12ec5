package com.dorleren.shared.domain.model

/**
 * Variation de répartition d'une catégorie pour un mois.
 */
data class AllocationDelta(
    val categoryId: String,
    val month: String,
    val delta: Double,
)
