/*
 * Deletes a personal category by id, passing the repository's Result straight through with no
 * checks of its own.
 */
package com.dorleren.shared.domain.usecase.personalcategory

import com.dorleren.shared.data.repository.PersonalCategoryRepository

class DeletePersonalCategoryUseCase(private val repository: PersonalCategoryRepository) {
    suspend operator fun invoke(id: String): Result<Unit> = repository.delete(id)
}
