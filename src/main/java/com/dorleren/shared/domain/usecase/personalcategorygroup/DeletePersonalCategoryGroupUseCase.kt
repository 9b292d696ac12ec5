/*
 * Passes a group id straight to the repository's delete without any check and returns whatever
 * Result the repository gives.
 */
package com.dorleren.shared.domain.usecase.personalcategorygroup

import com.dorleren.shared.data.repository.PersonalCategoryGroupRepository

/**
 * UseCase for deleting a personal category group.
 */
class DeletePersonalCategoryGroupUseCase(
    private val repository: PersonalCategoryGroupRepository
) {
    suspend operator fun invoke(id: String): Result<Unit> = repository.delete(id)
}
