/*
 * Fetches all personal categories from the repository and returns its Result as is, without
 * filtering or sorting.
 */
package com.dorleren.shared.domain.usecase.personalcategory

import com.dorleren.shared.data.repository.PersonalCategoryRepository
import com.dorleren.shared.domain.model.PersonalCategory

class GetPersonalCategoriesUseCase(private val repository: PersonalCategoryRepository) {
    suspend operator fun invoke(): Result<List<PersonalCategory>> = repository.getAll()
}
