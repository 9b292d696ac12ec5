/*
 * Fetches a household's categories by forwarding its id to the repository and returning that
 * Result unchanged.
 */
package com.dorleren.shared.domain.usecase.category

import com.dorleren.shared.data.repository.CategoryRepository
import com.dorleren.shared.domain.model.Category

class GetCategoriesUseCase(
    private val repository: CategoryRepository,
) {
    suspend operator fun invoke(householdId: String): Result<List<Category>> =
        repository.getAll(householdId)
}
