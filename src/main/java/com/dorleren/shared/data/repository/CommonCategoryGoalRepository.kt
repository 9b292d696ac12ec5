/*
 * Declares reading, upserting and deleting goals on household common categories, plus an internal
 * no-op implementation whose reads are empty and whose deletes report success.
 */
package com.dorleren.shared.data.repository

import com.dorleren.shared.domain.model.CommonCategoryGoal

interface CommonCategoryGoalRepository {
    suspend fun getAll(householdId: String): Result<List<CommonCategoryGoal>>

    /**
     * Unlike the personal goal upsert, dueDay is required here and there is no goal type or target
     * date.
     */
    suspend fun upsert(
        householdId: String,
        categoryId: String,
        targetAmount: Double,
        dueDay: Int
    ): Result<CommonCategoryGoal>

    /**
     * Takes only categoryId, without the household id that getAll and upsert need.
     */
    suspend fun delete(categoryId: String): Result<Unit>
}

internal val emptyCommonCategoryGoalRepository: CommonCategoryGoalRepository =
    object : CommonCategoryGoalRepository {
        override suspend fun getAll(householdId: String): Result<List<CommonCategoryGoal>> =
            Result.success(emptyList())

        // Always fails with UnsupportedOperationException, so saving never succeeds through this
        // object even though delete does.
        override suspend fun upsert(
            householdId: String,
            categoryId: String,
            targetAmount: Double,
            dueDay: Int
        ): Result<CommonCategoryGoal> =
            Result.failure(UnsupportedOperationException("no-op repository"))

        override suspend fun delete(categoryId: String): Result<Unit> = Result.success(Unit)
    }
