/*
 * Checks a new category group's name, then delegates creation within the given household to the
 * repository.
 */
package com.dorleren.shared.domain.usecase.categorygroup

import com.dorleren.shared.data.repository.CategoryGroupRepository
import com.dorleren.shared.domain.model.CategoryGroup

class CreateCategoryGroupUseCase(private val repository: CategoryGroupRepository) {
    suspend operator fun invoke(householdId: String, name: String): Result<CategoryGroup> {
        // Empty or whitespace-only names such as "  " fail here without ever reaching the
        // repository.
        if (name.isBlank()) return Result.failure(IllegalArgumentException("Name required"))
        return repository.create(householdId, name)
    }
}
