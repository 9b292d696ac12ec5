/*
 * Renames a category group after checking the new name and delegates the change to the repository.
 */
package com.dorleren.shared.domain.usecase.categorygroup

import com.dorleren.shared.data.repository.CategoryGroupRepository
import com.dorleren.shared.domain.model.CategoryGroup

class UpdateCategoryGroupUseCase(private val repository: CategoryGroupRepository) {
    suspend operator fun invoke(id: String, name: String): Result<CategoryGroup> {
        // This is the same blank-name check as in creation, so "  " gives a failed Result and no
        // update is attempted.
        if (name.isBlank()) return Result.failure(IllegalArgumentException("Name required"))
        return repository.update(id, name)
    }
}
