/*
 * Creates a personal category through the repository after rejecting blank names, and otherwise
 * returns the repository's Result unchanged.
 */
package com.dorleren.shared.domain.usecase.personalcategory

import com.dorleren.shared.data.repository.PersonalCategoryRepository
import com.dorleren.shared.domain.model.PersonalCategory

class CreatePersonalCategoryUseCase(private val repository: PersonalCategoryRepository) {
    suspend operator fun invoke(name: String, groupId: String? = null): Result<PersonalCategory> {
        // Whitespace-only names count as blank, so "  " fails here without the repository being
        // called.
        if (name.isBlank()) return Result.failure(IllegalArgumentException("Name required"))
        return repository.create(name, groupId)
    }
}
