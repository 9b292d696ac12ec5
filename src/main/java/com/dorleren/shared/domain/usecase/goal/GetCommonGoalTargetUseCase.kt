package com.dorleren.shared.domain.usecase.goal

import com.dorleren.shared.data.repository.CategoryRepository
import com.dorleren.shared.data.repository.CommonCategoryGoalRepository

/**
 * Household due-day (the latest due day of the common goals) and this member's monthly portion
 * of the common goals.
 *
 * Each goal's target is weighted by the member's share percentage on its common category.
 *
 * [householdId] scopes both the goal and the category lookup.
 */
class GetCommonGoalTargetUseCase(
    private val goals: CommonCategoryGoalRepository,
    private val categories: CategoryRepository,
) {
    suspend operator fun invoke(householdId: String, userId: String): Result<CommonGoalTarget> = runCatching {
        val rows = goals.getAll(householdId).getOrThrow()
        // With no goals the target is zero and the due day null, and maxOf below would throw on an
        // empty list.
        if (rows.isEmpty()) return@runCatching CommonGoalTarget(0.0, null, emptyList())
        val names = categories.getAll(householdId).getOrThrow().associate { it.id to it.name }
        var total = 0.0
        val lines = mutableListOf<CommonGoalLine>()
        for (goal in rows) {
            val splits = categories.getSplits(goal.categoryId).getOrThrow()
            // A member without a split on the category counts as share 0.
            val share = splits.firstOrNull { it.userId == userId }?.sharePercent ?: 0.0
            val portion = goal.targetAmount * share
            total += portion
            // Portions of 0.005 or less still count in the total but get no line.
            if (portion > 0.005) {
                lines += CommonGoalLine(goal.categoryId, names[goal.categoryId].orEmpty(), portion, goal.dueDay)
            }
        }
        // Taken over all goals, including those where this member's portion is zero.
        val dueDay = rows.maxOf { it.dueDay }
        CommonGoalTarget(
            target = total,
            dueDay = dueDay,
            lines = lines.sortedBy { it.dueDay },
        )
    }
}
