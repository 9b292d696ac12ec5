/*
 * Pairs a goal amount with a due day, with no range checks.
 */
package com.dorleren.ui.categories

data class CommonGoalDraft(
    val amount: Double,
    val dueDay: Int,
)
