/*
 * Holds the edit-project screen's state; done turns true once a save or delete succeeds, and error
 * carries failure messages.
 */
package com.dorleren.ui.projects

import com.dorleren.shared.domain.model.HouseholdMember
import com.dorleren.shared.domain.model.ProjectSummary

data class EditProjectUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val summary: ProjectSummary? = null,
    val members: List<HouseholdMember> = emptyList(),
    val done: Boolean = false,
)
