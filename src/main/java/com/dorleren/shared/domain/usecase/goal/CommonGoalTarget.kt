package com.dorleren.shared.domain.usecase.goal

/**
 * Spending target made up of common category lines, with an optional due day.
 */
data class CommonGoalTarget(
    val target: Double,
    val dueDay: Int?,
    val lines: List<CommonGoalLine>,
)
