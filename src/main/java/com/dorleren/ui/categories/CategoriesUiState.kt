/*
 * Holds one immutable snapshot of the categories screen: loading and error flags, plus lists of
 * categories, members and groups.
 */
package com.dorleren.ui.categories

import com.dorleren.shared.domain.model.Category
import com.dorleren.shared.domain.model.CategoryGroup
import com.dorleren.shared.domain.model.HouseholdMember
import com.dorleren.shared.domain.usecase.goal.CommonCategoryGoalInfo

/**
 * Every field has a default, so CategoriesUiState() is an empty, not-loading state, and both maps
 * use String keys.
 */
data class CategoriesUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val categories: List<Category> = emptyList(),
    val members: List<HouseholdMember> = emptyList(),
    val groups: List<CategoryGroup> = emptyList(),
    val justCreatedGroupId: String? = null,
    val goalInfo: Map<String, CommonCategoryGoalInfo> = emptyMap(),
    val usageCounts: Map<String, Int> = emptyMap(),
)
