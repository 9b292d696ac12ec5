/*
 * Immutable per-user goal on a category; dueDay may be null, targetDate defaults null.
 */
package com.dorleren.shared.domain.model

data class CategoryGoal(
    val id: String,
    val userId: String,
    val personalCategoryId: String,
    val type: GoalType,
    val targetAmount: Double,
    val dueDay: Int?,
    val targetDate: Long? = null
)
