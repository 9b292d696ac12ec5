/*
 * Returns one household's common category goals from the repository, Result unchanged.
 */
package com.dorleren.shared.domain.usecase.goal

import com.dorleren.shared.data.repository.CommonCategoryGoalRepository
import com.dorleren.shared.domain.model.CommonCategoryGoal

class GetCommonCategoryGoalsUseCase(
    private val repository: CommonCategoryGoalRepository,
) {
    /**
     * Raw goals, without spent amounts or member shares.
     */
    suspend operator fun invoke(householdId: String): Result<List<CommonCategoryGoal>> = repository.getAll(householdId)
}
