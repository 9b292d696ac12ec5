/*
 * Fetches the personal category groups by calling the repository's getAll with no arguments and
 * returns its Result, success or failure, unchanged.
 */
package com.dorleren.shared.domain.usecase.personalcategorygroup

import com.dorleren.shared.data.repository.PersonalCategoryGroupRepository
import com.dorleren.shared.domain.model.PersonalCategoryGroup

/**
 * UseCase for retrieving all personal category groups.
 */
class GetPersonalCategoryGroupsUseCase(
    private val repository: PersonalCategoryGroupRepository
) {
    suspend operator fun invoke(): Result<List<PersonalCategoryGroup>> = repository.getAll()
}
