/*
 * Drives the edit-project screen through one state flow. load() runs at construction, takes the
 * active household from the session and picks this project's summary from that household's project
 * list. save() and delete() need that loaded summary and its category id, and otherwise return
 * silently. Each operation sets isLoading and clears error, then finishes with done or an error
 * message.
 */
package com.dorleren.ui.projects

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorleren.shared.domain.usecase.project.DeleteProjectUseCase
import com.dorleren.shared.domain.usecase.project.GetProjectsUseCase
import com.dorleren.shared.domain.usecase.project.UpdateProjectUseCase
import com.dorleren.shared.util.errorMessage
import com.dorleren.ui.di.SessionState
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class EditProjectViewModel(
    private val projectId: String,
    private val getProjects: GetProjectsUseCase,
    private val updateProject: UpdateProjectUseCase,
    private val deleteProject: DeleteProjectUseCase,
    private val session: SessionState,
) : ViewModel() {

    private val _state = MutableStateFlow(EditProjectUiState())
    val state: StateFlow<EditProjectUiState> = _state.asStateFlow()

    init { load() }

    fun load() {
        // With no active household, loading is skipped and the state keeps its defaults, so save
        // and delete also do nothing.
        val hh = session.activeHousehold.value ?: return
        // Members come straight from the session household, so they are available before the
        // project fetch finishes.
        _state.update { it.copy(isLoading = true, error = null, members = hh.members) }
        viewModelScope.launch {
            getProjects(hh.id)
                .onSuccess { list ->
                    val summary = list.find { it.project.id == projectId }
                    // A successful fetch that lacks this id becomes an error instead of leaving
                    // summary null.
                    if (summary == null) _state.update { it.copy(isLoading = false, error = "Projet introuvable") }
                    else _state.update { it.copy(isLoading = false, summary = summary) }
                }
                .onFailure { e -> _state.update { it.copy(isLoading = false, error = e.errorMessage()) } }
        }
    }

    fun save(name: String, targetAmount: Double, targetDate: Long?, splits: List<Pair<String, Double>>) {
        val project = _state.value.summary?.project ?: return
        // A project without a category id is neither updated nor deleted, and the state stays
        // unchanged.
        val catId = project.categoryId ?: return
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            updateProject(projectId, catId, name, targetAmount, targetDate, splits)
                .onSuccess { _state.update { s -> s.copy(isLoading = false, done = true) } }
                .onFailure { e -> _state.update { it.copy(isLoading = false, error = e.errorMessage()) } }
        }
    }

    fun delete() {
        val project = _state.value.summary?.project ?: return
        val catId = project.categoryId ?: return
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            deleteProject(projectId, catId)
                .onSuccess { _state.update { s -> s.copy(isLoading = false, done = true) } }
                .onFailure { e -> _state.update { it.copy(isLoading = false, error = e.errorMessage()) } }
        }
    }
}
