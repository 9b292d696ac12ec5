/*
 * Loads one household's category groups by delegating to the repository; the Result and its list
 * pass through unchanged.
 */
package com.dorleren.shared.domain.usecase.categorygroup

import com.dorleren.shared.data.repository.CategoryGroupRepository
import com.dorleren.shared.domain.model.CategoryGroup

class GetCategoryGroupsUseCase(private val repository: CategoryGroupRepository) {
    suspend operator fun invoke(householdId: String): Result<List<CategoryGroup>> =
        repository.getAll(householdId)
}
