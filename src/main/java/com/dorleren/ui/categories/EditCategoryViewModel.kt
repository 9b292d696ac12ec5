/*
 * Loads one common category of the active household, together with its splits, transaction usage
 * count, groups and shared goal, into a single StateFlow, and writes edits or a deletion back
 * through the use cases. load runs at construction and can be called again. Each action sets
 * isLoading, then finishes in a coroutine with either an error message or done = true. save
 * performs three writes in order (goal, category fields, group membership) and stops at the first
 * failure, so writes that already succeeded stay applied. The chosen group is kept only in state
 * until save sends it.
 */
package com.dorleren.ui.categories

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorleren.shared.domain.model.CategorySplit
import com.dorleren.shared.domain.usecase.category.DeleteCategoryUseCase
import com.dorleren.shared.domain.usecase.category.GetCategoriesUseCase
import com.dorleren.shared.domain.usecase.category.SetCategoryGroupUseCase
import com.dorleren.shared.domain.usecase.category.UpdateCategoryUseCase
import com.dorleren.shared.domain.usecase.categorygroup.CreateCategoryGroupUseCase
import com.dorleren.shared.domain.usecase.categorygroup.GetCategoryGroupsUseCase
import com.dorleren.shared.domain.usecase.goal.DeleteCommonCategoryGoalUseCase
import com.dorleren.shared.domain.usecase.goal.GetCommonCategoryGoalsUseCase
import com.dorleren.shared.domain.usecase.goal.SetCommonCategoryGoalUseCase
import com.dorleren.shared.domain.usecase.transaction.GetTransactionsUseCase
import com.dorleren.shared.util.errorMessage
import com.dorleren.ui.di.SessionState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel de modification d'une catégorie commune : nom / budget mensuel / répartition
 * / groupe, plus suppression avec réaffectation.
 */
class EditCategoryViewModel(
    private val categoryId: String,
    private val getCategories: GetCategoriesUseCase,
    private val getSplits: suspend (String) -> Result<List<CategorySplit>>,
    private val updateCategory: UpdateCategoryUseCase,
    private val deleteCategory: DeleteCategoryUseCase,
    private val getTransactions: GetTransactionsUseCase,
    private val getCategoryGroups: GetCategoryGroupsUseCase,
    private val createCategoryGroup: CreateCategoryGroupUseCase,
    private val setCategoryGroup: SetCategoryGroupUseCase,
    private val session: SessionState,
    private val getCommonCategoryGoals: GetCommonCategoryGoalsUseCase,
    private val setCommonCategoryGoal: SetCommonCategoryGoalUseCase,
    private val deleteCommonCategoryGoal: DeleteCommonCategoryGoalUseCase,
) : ViewModel() {

    /**
     * Only this ViewModel changes the backing state; the UI observes the read-only view exposed
     * below.
     */
    private val _state = MutableStateFlow(EditCategoryUiState())
    val state: StateFlow<EditCategoryUiState> = _state.asStateFlow()

    init { load() }

    fun load() {
        // With no active household, load returns without changing state, so no loading flag or
        // error is shown.
        val household = session.activeHousehold.value ?: return
        // Members are set synchronously from the session before any fetch, so they are visible
        // even if the fetch fails.
        _state.update { it.copy(isLoading = true, error = null, members = household.members) }
        viewModelScope.launch {
            // Only a failure to fetch categories aborts loading. Splits, transactions, groups and
            // goals fall back to empty lists, so a failed transaction fetch shows a usageCount of
            // 0 instead of an error.
            val categories = getCategories(household.id).getOrElse {
                _state.update { s -> s.copy(isLoading = false, error = it.errorMessage()) }
                return@launch
            }
            // The category is found by id in the household list, and a missing id becomes a
            // visible error.
            val category = categories.firstOrNull { it.id == categoryId }
            if (category == null) {
                _state.update { it.copy(isLoading = false, error = "Catégorie introuvable") }
                return@launch
            }
            val splits = getSplits(categoryId).getOrElse { emptyList() }
            // Compte des transactions rattachées à cette catégorie.
            val txCount = getTransactions().getOrElse { emptyList() }
                .count { it.commonCategoryId == categoryId }
            val groups = getCategoryGroups(household.id).getOrElse { emptyList() }
            // Conserver le groupe courant seulement s'il existe encore (évite un id orphelin).
            val selectedGroup = category.groupId?.takeIf { gid -> groups.any { it.id == gid } }
            // The first goal whose categoryId matches is kept; if none matches, goal is null.
            val goal = getCommonCategoryGoals(household.id).getOrElse { emptyList() }
                .firstOrNull { it.categoryId == categoryId }
            // Every loaded field is written in one update, so observers never see a partly loaded
            // category.
            _state.update {
                it.copy(
                    isLoading = false,
                    category = category,
                    existingSplits = splits,
                    otherCategories = categories.filterNot { c -> c.id == categoryId },
                    usageCount = txCount,
                    groups = groups,
                    selectedGroupId = selectedGroup,
                    goal = goal,
                )
            }
        }
    }

    /** Sélectionne le groupe cible (null = aucun groupe). */
    fun selectGroup(id: String?) {
        // This only changes local state; the group is persisted when save runs.
        _state.update { it.copy(selectedGroupId = id) }
    }

    /** Crée un nouveau groupe puis le sélectionne comme cible. */
    fun createGroup(name: String) {
        val household = session.activeHousehold.value ?: return
        // createGroup does not touch isLoading. On success it refetches groups, keeps the current
        // list if that refetch fails, and selects the new group's id either way.
        viewModelScope.launch {
            createCategoryGroup(household.id, name)
                .onSuccess { group ->
                    val groups = getCategoryGroups(household.id).getOrElse { _state.value.groups }
                    _state.update { it.copy(groups = groups, selectedGroupId = group.id) }
                }
                .onFailure { e -> _state.update { it.copy(error = e.errorMessage()) } }
        }
    }

    fun save(
        name: String,
        monthlyBudget: Double,
        splits: List<Pair<String, Double>>,
        goal: CommonGoalDraft?,
    ) {
        // The error is cleared before the writes, so a message shown afterwards always comes from
        // this attempt.
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            // Objectif partagé (facultatif) : null = supprimer, sinon créer/mettre à jour.
            val goalResult = when {
                // A null draft deletes the goal, and a failure of that deletion also aborts the
                // whole save.
                goal == null -> deleteCommonCategoryGoal(categoryId)
                else -> {
                    val hid = session.activeHousehold.value?.id
                    // Without an active household the goal write is not attempted, and save fails
                    // with this message.
                    if (hid == null) Result.failure(IllegalStateException("Ménage introuvable"))
                    else setCommonCategoryGoal(hid, categoryId, goal.amount, goal.dueDay)
                }
            }
            goalResult.onFailure {
                _state.update { s -> s.copy(isLoading = false, error = it.errorMessage()) }
                // onFailure takes an inline lambda, so return@launch ends the coroutine here,
                // before the category is updated.
                return@launch
            }
            updateCategory(categoryId, name, monthlyBudget, splits)
                .onFailure {
                    _state.update { s -> s.copy(isLoading = false, error = it.errorMessage()) }
                    return@launch
                }
            // Mémorise le groupe d'appartenance choisi (null = aucun groupe).
            setCategoryGroup(categoryId, _state.value.selectedGroupId)
                .onSuccess { _state.update { it.copy(isLoading = false, done = true) } }
                .onFailure { e -> _state.update { it.copy(isLoading = false, error = e.errorMessage()) } }
        }
    }

    /**
     * reassignToCategoryId is passed to deleteCategory unchanged, including null.
     */
    fun delete(reassignToCategoryId: String?) {
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            deleteCategory(categoryId, reassignToCategoryId)
                .onSuccess { _state.update { it.copy(isLoading = false, done = true) } }
                .onFailure { _state.update { s -> s.copy(isLoading = false, error = it.errorMessage()) } }
        }
    }
}
