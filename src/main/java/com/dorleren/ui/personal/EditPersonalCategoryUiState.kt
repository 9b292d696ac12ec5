/*
 * Holds one immutable snapshot of state for editing a personal category, together with the groups
 * it can be placed in, its goal and an installment flag.
 */
package com.dorleren.ui.personal

import com.dorleren.shared.domain.model.CategoryGoal
import com.dorleren.shared.domain.model.PersonalCategory
import com.dorleren.shared.domain.model.PersonalCategoryGroup

/**
 * Every field has a default, so a no-argument instance is an empty starting state.
 */
data class EditPersonalCategoryUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val category: PersonalCategory? = null,
    val groups: List<PersonalCategoryGroup> = emptyList(),
    val selectedGroupId: String? = null,
    val done: Boolean = false,
    val goal: CategoryGoal? = null,
    val isInstallment: Boolean = false
)
