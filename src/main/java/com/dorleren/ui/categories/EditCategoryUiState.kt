/*
 * Holds one immutable snapshot of the category editing screen: the edited category, its splits,
 * members, groups, goal and usage count.
 */
package com.dorleren.ui.categories

import com.dorleren.shared.domain.model.Category
import com.dorleren.shared.domain.model.CategoryGroup
import com.dorleren.shared.domain.model.CategorySplit
import com.dorleren.shared.domain.model.CommonCategoryGoal
import com.dorleren.shared.domain.model.HouseholdMember

/**
 * All fields default to empty, null, zero or false, so category, selectedGroupId and goal stay
 * null until set and done starts false.
 */
data class EditCategoryUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val category: Category? = null,
    val members: List<HouseholdMember> = emptyList(),
    val existingSplits: List<CategorySplit> = emptyList(),
    val otherCategories: List<Category> = emptyList(),
    val usageCount: Int = 0,
    val groups: List<CategoryGroup> = emptyList(),
    val selectedGroupId: String? = null,
    val goal: CommonCategoryGoal? = null,
    val done: Boolean = false,
)
