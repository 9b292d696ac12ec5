/*
 * Holds the projects screen state for the session's active household and exposes it as a read-only
 * StateFlow. Each action first marks the state loading and clears the error, then runs a use case
 * in viewModelScope. A successful create or delete reloads the list, and any failure stores the
 * error message and clears the loading flag. Without an active household, load and create return
 * without changing state.
 */
package com.dorleren.ui.projects

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorleren.shared.domain.usecase.project.CreateProjectUseCase
import com.dorleren.shared.domain.usecase.project.DeleteProjectUseCase
import com.dorleren.shared.domain.usecase.project.GetProjectsUseCase
import com.dorleren.shared.util.errorMessage
import com.dorleren.ui.di.SessionState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProjectsViewModel(
    private val getProjects: GetProjectsUseCase,
    private val createProject: CreateProjectUseCase,
    private val deleteProject: DeleteProjectUseCase,
    private val session: SessionState,
) : ViewModel() {

    private val _state = MutableStateFlow(ProjectsUiState())
    val state: StateFlow<ProjectsUiState> = _state.asStateFlow()

    /**
     * Runs on construction, so collectors see the loading state as soon as a household is active.
     */
    init { load() }

    fun load() {
        val household = session.activeHousehold.value ?: return
        // Members come straight from the session's household, so they are shown before the
        // projects request returns.
        _state.update { it.copy(isLoading = true, error = null, members = household.members) }
        viewModelScope.launch {
            getProjects(household.id)
                .onSuccess { projects ->
                    _state.update { it.copy(isLoading = false, projects = projects) }
                }
                .onFailure { e ->
                    _state.update { it.copy(isLoading = false, error = e.errorMessage()) }
                }
        }
    }

    fun delete(projectId: String, categoryId: String) {
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            // A successful delete reloads instead of editing the list locally, so the list comes
            // fresh from getProjects.
            deleteProject(projectId, categoryId)
                .onSuccess { load() }
                .onFailure { e -> _state.update { it.copy(isLoading = false, error = e.errorMessage()) } }
        }
    }

    fun create(
        name: String,
        targetAmount: Double,
        targetDate: Long?,
        splits: List<Pair<String, Double>>,
    ) {
        val household = session.activeHousehold.value ?: return
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            createProject(household.id, name, targetAmount, targetDate, splits)
                .onSuccess { load() }
                .onFailure { e -> _state.update { it.copy(isLoading = false, error = e.errorMessage()) } }
        }
    }
}
