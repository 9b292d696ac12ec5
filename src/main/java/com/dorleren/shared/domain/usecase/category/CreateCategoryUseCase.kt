/*
 * Validates that split shares sum to 1.0, then passes the new category to the repository and
 * returns its Result.
 */
package com.dorleren.shared.domain.usecase.category

import com.dorleren.shared.data.repository.CategoryRepository
import com.dorleren.shared.domain.model.Category
import com.dorleren.shared.domain.model.CategoryType

class CreateCategoryUseCase(
    private val repository: CategoryRepository,
) {
    suspend operator fun invoke(
        householdId: String,
        name: String,
        type: CategoryType,
        monthlyBudget: Double,
        splits: List<Pair<String, Double>>,
        groupId: String? = null,
    ): Result<Category> {
        val total = splits.sumOf { it.second }
        // Empty splits skip the check; shares 0.6 and 0.4 pass, while 0.6 and 0.3 (sum 0.9) fail
        // before the repository is called.
        if (splits.isNotEmpty() && kotlin.math.abs(total - 1.0) > 0.001) {
            return Result.failure(IllegalArgumentException("Splits must sum to 1.0, got $total"))
        }
        return repository.create(householdId, name, type, monthlyBudget, splits, groupId)
    }
}
