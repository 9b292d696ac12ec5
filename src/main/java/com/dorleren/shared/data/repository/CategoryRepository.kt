package com.dorleren.shared.data.repository

import com.dorleren.shared.domain.model.Category
import com.dorleren.shared.domain.model.CategorySplit
import com.dorleren.shared.domain.model.CategoryType

interface CategoryRepository {
    /**
     * Lists one household's categories; setGroup, getSplits and delete take only a category id.
     */
    suspend fun getAll(householdId: String): Result<List<Category>>

    /**
     * monthlyBudget is required here but nullable in update; splits may be null in both.
     */
    suspend fun create(
        householdId: String,
        name: String,
        type: CategoryType,
        monthlyBudget: Double,
        splits: List<Pair<String, Double>>?,
        /**
         * Group to put the new category in; `null` leaves it ungrouped.
         */
        groupId: String? = null
    ): Result<Category>

    /**
     * Updates a common category's name, monthly budget and splits.
     */
    suspend fun update(
        categoryId: String,
        name: String?,
        monthlyBudget: Double?,
        splits: List<Pair<String, Double>>?
    ): Result<Category>

    /**
     * Moves an existing category into [groupId], or out of any group when
     * [groupId] is null.
     */
    suspend fun setGroup(categoryId: String, groupId: String?): Result<Unit>

    /**
     * Splits are read per category, while create and update take them as pairs.
     */
    suspend fun getSplits(categoryId: String): Result<List<CategorySplit>>

    /**
     * Deletes a category, reassigning its transactions to
     * [reassignToCategoryId].
     */
    suspend fun delete(categoryId: String, reassignToCategoryId: String?): Result<Unit>
}
