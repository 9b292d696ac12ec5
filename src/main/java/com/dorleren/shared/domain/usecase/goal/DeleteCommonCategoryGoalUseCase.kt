/*
 * Removes a common category's goal by category id and passes the repository's Result through
 * unchanged.
 */
package com.dorleren.shared.domain.usecase.goal

import com.dorleren.shared.data.repository.CommonCategoryGoalRepository

class DeleteCommonCategoryGoalUseCase(private val repository: CommonCategoryGoalRepository) {
    suspend operator fun invoke(categoryId: String): Result<Unit> = repository.delete(categoryId)
}
