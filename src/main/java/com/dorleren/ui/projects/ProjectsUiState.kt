/*
 * Immutable snapshot of the projects screen: a loading flag, an optional error message, and the
 * household's projects and members.
 */
package com.dorleren.ui.projects

import com.dorleren.shared.domain.model.HouseholdMember
import com.dorleren.shared.domain.model.ProjectSummary

data class ProjectsUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val projects: List<ProjectSummary> = emptyList(),
    val members: List<HouseholdMember> = emptyList(),
)
