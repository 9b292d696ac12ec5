/*
 * Edits one personal category, identified by a fixed categoryId, through a single StateFlow of
 * EditPersonalCategoryUiState. Construction starts load, which fetches the category together with
 * its groups, goal and installments. Group selection stays local until a save. The save, saveAll
 * and delete methods set isLoading and clear error first, then end either with done = true or with
 * an error message. Each operation runs in viewModelScope, and every change is applied as an
 * atomic copy through update.
 */
package com.dorleren.ui.personal

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dorleren.shared.domain.usecase.goal.DeleteCategoryGoalUseCase
import com.dorleren.shared.domain.usecase.goal.GetCategoryGoalsUseCase
import com.dorleren.shared.domain.usecase.goal.SetCategoryGoalUseCase
import com.dorleren.shared.domain.usecase.installment.GetInstallmentsUseCase
import com.dorleren.shared.domain.usecase.personalcategory.DeletePersonalCategoryUseCase
import com.dorleren.shared.domain.usecase.personalcategory.GetPersonalCategoriesUseCase
import com.dorleren.shared.domain.usecase.personalcategory.UpdatePersonalCategoryUseCase
import com.dorleren.shared.domain.usecase.personalcategorygroup.CreatePersonalCategoryGroupUseCase
import com.dorleren.shared.domain.usecase.personalcategorygroup.GetPersonalCategoryGroupsUseCase
import com.dorleren.shared.util.errorMessage
import com.dorleren.ui.di.SessionState

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class EditPersonalCategoryViewModel(
    private val categoryId: String,
    private val getPersonalCategories: GetPersonalCategoriesUseCase,
    private val updatePersonalCategory: UpdatePersonalCategoryUseCase,
    private val deletePersonalCategory: DeletePersonalCategoryUseCase,
    private val getPersonalCategoryGroups: GetPersonalCategoryGroupsUseCase,
    private val createPersonalCategoryGroup: CreatePersonalCategoryGroupUseCase,
    private val getCategoryGoals: GetCategoryGoalsUseCase,
    private val setCategoryGoal: SetCategoryGoalUseCase,
    private val deleteCategoryGoal: DeleteCategoryGoalUseCase,
    private val getInstallments: GetInstallmentsUseCase,
    private val session: SessionState,
) : ViewModel() {

    /**
     * The only mutable state; the UI observes it read-only through state.
     */
    private val _state = MutableStateFlow(EditPersonalCategoryUiState())
    val state: StateFlow<EditPersonalCategoryUiState> = _state.asStateFlow()

    /**
     * State is already loading when the first collector subscribes.
     */
    init {
        load()
    }

    fun load() {
        // Clearing error here lets load double as a retry after a failure.
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            // Only a failure of the category list surfaces as an error; failures in the group,
            // goal and installment fetches fall back to empty lists through getOrNull().orEmpty().
            getPersonalCategories()
                .onSuccess { categories ->
                    val category = categories.firstOrNull { it.id == categoryId }
                    // An unknown id ends loading with a fixed message and leaves category null.
                    if (category == null) {
                        _state.update { it.copy(isLoading = false, error = "Catégorie introuvable") }
                    } else {
                        val groups = getPersonalCategoryGroups().getOrNull().orEmpty()
                        // A stored group is kept only if it appears in the fetched list. For
                        // example, groupId "g2" with groups [g1] gives null, and so does any
                        // groupId when the group fetch failed.
                        val selectedGroupId = category.groupId
                            ?.takeIf { gid -> groups.any { it.id == gid } }
                        // If several goals match this category, the first one wins.
                        val goal = getCategoryGoals().getOrNull().orEmpty()
                            .firstOrNull { it.personalCategoryId == categoryId }
                        // True as soon as any installment references this category.
                        val hasInstallments = getInstallments().getOrNull().orEmpty()
                            .any { it.categoryId == categoryId }
                        _state.update {
                            it.copy(
                                isLoading = false,
                                category = category,
                                groups = groups,
                                selectedGroupId = selectedGroupId,
                                goal = goal,
                                isInstallment = hasInstallments,
                            )
                        }
                    }
                }
                .onFailure { e -> _state.update { it.copy(isLoading = false, error = e.errorMessage()) } }
        }
    }

    /** Sélection locale — n'appelle le serveur qu'à la sauvegarde. */
    fun selectGroup(id: String?) {
        // Leaves isLoading untouched; passing null clears the selection.
        _state.update { it.copy(selectedGroupId = id) }
    }

    fun createGroup(name: String) {
        viewModelScope.launch {
            // On success the group list is fetched again, and the current list is kept if that
            // fetch fails; the new id is selected either way. A failure sets error without
            // touching isLoading.
            createPersonalCategoryGroup(name)
                .onSuccess { group ->
                    val groups = getPersonalCategoryGroups().getOrElse { _state.value.groups }
                    _state.update { it.copy(groups = groups, selectedGroupId = group.id) }
                }
                .onFailure { e -> _state.update { it.copy(error = e.errorMessage()) } }
        }
    }

    /**
     * Persists name and the selected group only; the goal is left as it is.
     */
    fun save(name: String) {
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            // Reads selectedGroupId when the coroutine runs, so the latest local selection is
            // sent.
            updatePersonalCategory(categoryId, name, _state.value.selectedGroupId)
                .onSuccess { _state.update { it.copy(isLoading = false, done = true) } }
                .onFailure { e -> _state.update { it.copy(isLoading = false, error = e.errorMessage()) } }
        }
    }

    /**
     * A null goal deletes any existing goal; otherwise the draft is saved and the returned goal
     * replaces the one in state.
     */
    fun saveAll(name: String, goal: GoalDraft?) {
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            if (goal == null) {
                deleteCategoryGoal(categoryId)
                    .onSuccess { _state.update { state -> state.copy(goal = null) } }
                    .onFailure { e ->
                        _state.update { it.copy(isLoading = false, error = e.errorMessage()) }
                        // onFailure is inline, so this return leaves the whole coroutine: when the
                        // goal step fails, the category name and group are not updated and done
                        // stays unset.
                        return@launch
                    }
            } else {
                setCategoryGoal(categoryId, goal.type, goal.amount, goal.dueDay, goal.targetDate)
                    .onSuccess { saved -> _state.update { it.copy(goal = saved) } }
                    .onFailure { e ->
                        _state.update { it.copy(isLoading = false, error = e.errorMessage()) }
                        return@launch
                    }
            }
            // Reached only if the goal step succeeded, so done = true means both the goal and the
            // category were saved.
            updatePersonalCategory(categoryId, name, _state.value.selectedGroupId)
                .onSuccess { _state.update { it.copy(isLoading = false, done = true) } }
                .onFailure { e -> _state.update { it.copy(isLoading = false, error = e.errorMessage()) } }
        }
    }

    /**
     * On success the category is removed on the server.
     */
    fun delete() {
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            // Deletion reuses done = true as its completion signal.
            deletePersonalCategory(categoryId)
                .onSuccess { _state.update { it.copy(isLoading = false, done = true) } }
                .onFailure { e -> _state.update { it.copy(isLoading = false, error = e.errorMessage()) } }
        }
    }
}
