/*
 * Updates a personal category's name and group id through the repository, using the same
 * blank-name check as creation; the id itself is not checked here.
 */
package com.dorleren.shared.domain.usecase.personalcategory

import com.dorleren.shared.data.repository.PersonalCategoryRepository
import com.dorleren.shared.domain.model.PersonalCategory

class UpdatePersonalCategoryUseCase(private val repository: PersonalCategoryRepository) {
    suspend operator fun invoke(id: String, name: String, groupId: String? = null): Result<PersonalCategory> {
        // A blank name fails here before the repository is called, so it never reaches update;
        // groupId is null when the caller leaves it out.
        if (name.isBlank()) return Result.failure(IllegalArgumentException("Name required"))
        return repository.update(id, name, groupId)
    }
}
