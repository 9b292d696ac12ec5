/*
 * Returns category goals straight from the repository's getAll, keeping its Result as is.
 */
package com.dorleren.shared.domain.usecase.goal

import com.dorleren.shared.data.repository.CategoryGoalRepository
import com.dorleren.shared.domain.model.CategoryGoal

class GetCategoryGoalsUseCase(private val repository: CategoryGoalRepository) {
    /**
     * Takes no household scope, unlike the common-goal lookups.
     */
    suspend operator fun invoke(): Result<List<CategoryGoal>> = repository.getAll()
}
