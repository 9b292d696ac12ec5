/*
 * Validates a personal-category goal, stopping at the first failed check, then passes the fields
 * unchanged to the repository upsert.
 */
package com.dorleren.shared.domain.usecase.goal

import com.dorleren.shared.data.repository.CategoryGoalRepository
import com.dorleren.shared.domain.model.CategoryGoal
import com.dorleren.shared.domain.model.GoalType

/**
 * Validates shape, then persists through the repository.
 */
class SetCategoryGoalUseCase(private val repository: CategoryGoalRepository) {
    suspend operator fun invoke(
        personalCategoryId: String,
        type: GoalType,
        targetAmount: Double,
        dueDay: Int?,
        targetDate: Long?,
    ): Result<CategoryGoal> {
        // Zero is rejected too, since progress divides by the target.
        if (targetAmount <= 0) {
            return Result.failure(IllegalArgumentException("Target must be > 0"))
        }
        when (type) {
            GoalType.TARGET_BY_DATE -> {
                // Date goals skip the due-day check entirely.
                if (targetDate == null) {
                    return Result.failure(IllegalArgumentException("Target date required"))
                }
            }
            else -> {
                // Day 31 is accepted for any month; the progress math caps it at the month's
                // length.
                if (dueDay == null || dueDay !in 1..31) {
                    return Result.failure(IllegalArgumentException("Due day must be 1..31"))
                }
            }
        }
        return repository.upsert(personalCategoryId, type, targetAmount, dueDay, targetDate)
    }
}
