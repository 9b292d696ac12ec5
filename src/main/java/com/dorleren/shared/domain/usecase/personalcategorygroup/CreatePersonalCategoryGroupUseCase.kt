/*
 * Rejects a blank name before asking the repository to create the group, so such input fails
 * without reaching the repository.
 */
package com.dorleren.shared.domain.usecase.personalcategorygroup

import com.dorleren.shared.data.repository.PersonalCategoryGroupRepository
import com.dorleren.shared.domain.model.PersonalCategoryGroup

/**
 * UseCase for creating a new personal category group.
 */
class CreatePersonalCategoryGroupUseCase(
    private val repository: PersonalCategoryGroupRepository
) {
    suspend operator fun invoke(name: String): Result<PersonalCategoryGroup> {
        // Blank also covers whitespace-only names such as "  ".
        if (name.isBlank()) {
            return Result.failure(IllegalArgumentException("Name required"))
        }
        return repository.create(name)
    }
}
