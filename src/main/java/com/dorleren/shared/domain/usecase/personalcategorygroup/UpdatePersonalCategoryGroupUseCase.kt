/*
 * Renames a group after rejecting a blank name, the same check used at creation; the id is not
 * checked here and goes to the repository as given.
 */
package com.dorleren.shared.domain.usecase.personalcategorygroup

import com.dorleren.shared.data.repository.PersonalCategoryGroupRepository
import com.dorleren.shared.domain.model.PersonalCategoryGroup

/**
 * UseCase for updating a personal category group's name.
 */
class UpdatePersonalCategoryGroupUseCase(
    private val repository: PersonalCategoryGroupRepository
) {
    suspend operator fun invoke(id: String, name: String): Result<PersonalCategoryGroup> {
        if (name.isBlank()) {
            return Result.failure(IllegalArgumentException("Name required"))
        }
        return repository.update(id, name)
    }
}
