/*
 * Passes a category group id straight to the repository's delete and returns its Result unchanged.
 */
package com.dorleren.shared.domain.usecase.categorygroup

import com.dorleren.shared.data.repository.CategoryGroupRepository

class DeleteCategoryGroupUseCase(private val repository: CategoryGroupRepository) {
    suspend operator fun invoke(id: String): Result<Unit> = repository.delete(id)
}
