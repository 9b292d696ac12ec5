/*
 * Checks a household common-category goal's amount and due day, then upserts it; unlike personal
 * goals, there is no type or target date.
 */
package com.dorleren.shared.domain.usecase.goal

import com.dorleren.shared.data.repository.CommonCategoryGoalRepository
import com.dorleren.shared.domain.model.CommonCategoryGoal

/** Upserts a common-category goal. Amount > 0, day 1..31. */
class SetCommonCategoryGoalUseCase(private val repository: CommonCategoryGoalRepository) {
    suspend operator fun invoke(
        householdId: String,
        categoryId: String,
        targetAmount: Double,
        dueDay: Int,
    ): Result<CommonCategoryGoal> {
        if (targetAmount <= 0) {
            return Result.failure(IllegalArgumentException("Target must be > 0"))
        }
        // The due day is non-null here, so only its range is checked.
        if (dueDay !in 1..31) {
            return Result.failure(IllegalArgumentException("Due day must be 1..31"))
        }
        return repository.upsert(householdId, categoryId, targetAmount, dueDay)
    }
}
