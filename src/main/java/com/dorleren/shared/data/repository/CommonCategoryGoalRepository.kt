package com.dorleren.shared.data.repository

import com.dorleren.shared.domain.model.CommonCategoryGoal

interface CommonCategoryGoalRepository {
    suspend fun getAll(householdId: String): Result<List<CommonCategoryGoal>>

    /**
     * dueDay is required here, unlike the nullable dueDay of personal goals.
     */
    suspend fun upsert(
        householdId: String,
        categoryId: String,
        targetAmount: Double,
        dueDay: Int
    ): Result<CommonCategoryGoal>

    suspend fun delete(categoryId: String): Result<Unit>
}
