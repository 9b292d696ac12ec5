/*
 * Immutable household category goal; unlike CategoryGoal, its dueDay is never null.
 */
package com.dorleren.shared.domain.model

data class CommonCategoryGoal(
    val id: String,
    val householdId: String,
    val categoryId: String,
    val targetAmount: Double,
    val dueDay: Int
)
