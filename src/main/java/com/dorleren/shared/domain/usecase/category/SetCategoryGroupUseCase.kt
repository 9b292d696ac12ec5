/*
 * Forwards a category's group assignment to the repository; a null groupId is passed through as
 * given.
 */
package com.dorleren.shared.domain.usecase.category

import com.dorleren.shared.data.repository.CategoryRepository

class SetCategoryGroupUseCase(
    private val repository: CategoryRepository,
) {
    suspend operator fun invoke(categoryId: String, groupId: String?): Result<Unit> =
        repository.setGroup(categoryId, groupId)
}
