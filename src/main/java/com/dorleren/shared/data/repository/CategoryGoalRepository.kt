/*
 * Declares reading, upserting and deleting the goal of a personal category, addressed by the
 * category id, plus an internal no-op implementation for use where no goal storage exists.
 */
package com.dorleren.shared.data.repository

import com.dorleren.shared.domain.model.CategoryGoal
import com.dorleren.shared.domain.model.GoalType

interface CategoryGoalRepository {
    suspend fun getAll(): Result<List<CategoryGoal>>

    /**
     * dueDay and targetDate are nullable, so a goal may carry either, both or neither; this
     * signature does not tie them to type.
     */
    suspend fun upsert(
        personalCategoryId: String,
        type: GoalType,
        targetAmount: Double,
        dueDay: Int?,
        targetDate: Long?
    ): Result<CategoryGoal>

    suspend fun delete(personalCategoryId: String): Result<Unit>
}

internal val emptyCategoryGoalRepository: CategoryGoalRepository = object : CategoryGoalRepository {
    override suspend fun getAll(): Result<List<CategoryGoal>> = Result.success(emptyList())

    // Always fails, while getAll and delete succeed, so through this object goals can be read and
    // deleted but never saved.
    override suspend fun upsert(
        personalCategoryId: String,
        type: GoalType,
        targetAmount: Double,
        dueDay: Int?,
        targetDate: Long?
    ): Result<CategoryGoal> = Result.failure(UnsupportedOperationException("no-op repository"))

    override suspend fun delete(personalCategoryId: String): Result<Unit> = Result.success(Unit)
}
