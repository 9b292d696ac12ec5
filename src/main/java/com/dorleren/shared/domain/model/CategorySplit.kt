/*
 * Immutable record giving one user a percentage share of one category.
 */
package com.dorleren.shared.domain.model

data class CategorySplit(
    val categoryId: String,
    val userId: String,
    val sharePercent: Double
)
