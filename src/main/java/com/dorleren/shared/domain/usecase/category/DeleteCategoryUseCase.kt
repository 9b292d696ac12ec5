/*
 * Refuses a deletion whose reassignment target is the category itself; otherwise it forwards the
 * id and optional target to the repository.
 */
package com.dorleren.shared.domain.usecase.category

import com.dorleren.shared.data.repository.CategoryRepository

class DeleteCategoryUseCase(
    private val repository: CategoryRepository,
) {
    suspend operator fun invoke(
        categoryId: String,
        reassignToCategoryId: String? = null,
    ): Result<Unit> {
        // A null target skips this check and reaches the repository as is.
        if (reassignToCategoryId != null && reassignToCategoryId == categoryId) {
            return Result.failure(IllegalArgumentException("Cannot reassign a category to itself"))
        }
        return repository.delete(categoryId, reassignToCategoryId)
    }
}
