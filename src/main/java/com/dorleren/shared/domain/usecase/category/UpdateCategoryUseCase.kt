/*
 * Applies a partial category update: null arguments are forwarded as null, and only a non-null
 * split list is checked to sum to 1.0 before the repository call.
 */
package com.dorleren.shared.domain.usecase.category

import com.dorleren.shared.data.repository.CategoryRepository
import com.dorleren.shared.domain.model.Category

class UpdateCategoryUseCase(
    private val repository: CategoryRepository,
) {
    suspend operator fun invoke(
        categoryId: String,
        name: String? = null,
        monthlyBudget: Double? = null,
        splits: List<Pair<String, Double>>? = null,
    ): Result<Category> {
        if (splits != null) {
            val total = splits.sumOf { it.second }
            // Uses the same 0.001 tolerance as creation; an empty list is passed through
            // unchecked.
            if (splits.isNotEmpty() && kotlin.math.abs(total - 1.0) > 0.001) {
                return Result.failure(IllegalArgumentException("Splits must sum to 1.0, got $total"))
            }
        }
        return repository.update(categoryId, name, monthlyBudget, splits)
    }
}
