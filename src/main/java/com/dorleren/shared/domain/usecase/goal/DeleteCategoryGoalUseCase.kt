/*
 * Removes the goal of a personal category, keyed by that category's id, through the goal
 * repository's delete.
 */
package com.dorleren.shared.domain.usecase.goal

import com.dorleren.shared.data.repository.CategoryGoalRepository

class DeleteCategoryGoalUseCase(private val repository: CategoryGoalRepository) {
    suspend operator fun invoke(personalCategoryId: String): Result<Unit> =
        repository.delete(personalCategoryId)
}
