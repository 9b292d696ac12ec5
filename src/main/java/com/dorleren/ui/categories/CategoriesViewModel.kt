/*
 * Holds the screen state for a household's shared categories, their groups and this month's goal
 * info, and runs create, rename and delete actions through the domain use cases. Every action
 * launches in viewModelScope. On success, delete, create, renameGroup and deleteGroup call load to
 * rebuild the state, while createGroup refreshes only the groups list. All results go into one
 * MutableStateFlow that the UI reads through state, and a failed main call becomes an error
 * message there.
 */
package com.dorleren.ui.categories

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorleren.shared.domain.model.CategoryType
import com.dorleren.shared.domain.usecase.category.CreateCategoryUseCase
import com.dorleren.shared.domain.usecase.category.DeleteCategoryUseCase
import com.dorleren.shared.domain.usecase.category.GetCategoriesUseCase
import com.dorleren.shared.domain.usecase.categorygroup.CreateCategoryGroupUseCase
import com.dorleren.shared.domain.usecase.categorygroup.DeleteCategoryGroupUseCase
import com.dorleren.shared.domain.usecase.categorygroup.GetCategoryGroupsUseCase
import com.dorleren.shared.domain.usecase.categorygroup.UpdateCategoryGroupUseCase
import com.dorleren.shared.domain.usecase.goal.GetCommonCategoryGoalInfoUseCase
import com.dorleren.shared.domain.util.currentMonth
import com.dorleren.shared.util.errorMessage
import com.dorleren.ui.di.SessionState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CategoriesViewModel(
    private val getCategories: GetCategoriesUseCase,
    private val createCategory: CreateCategoryUseCase,
    private val deleteCategory: DeleteCategoryUseCase,
    private val getCategoryGroups: GetCategoryGroupsUseCase,
    private val updateCategoryGroup: UpdateCategoryGroupUseCase,
    private val deleteCategoryGroup: DeleteCategoryGroupUseCase,
    private val createCategoryGroup: CreateCategoryGroupUseCase,
    private val getCommonCategoryGoalInfo: GetCommonCategoryGoalInfoUseCase,
    private val session: SessionState
) : ViewModel() {

    private val _state = MutableStateFlow(CategoriesUiState())
    val state: StateFlow<CategoriesUiState> = _state.asStateFlow()

    /**
     * Loads at construction so the screen gets data without the UI asking. If no household is
     * active yet, nothing happens and load has to be called again later.
     */
    init {
        load()
    }

    fun load() {
        // Without an active household the method returns before touching state, so isLoading and
        // error keep their previous values.
        val household = session.activeHousehold.value ?: return
        _state.update { it.copy(isLoading = true, error = null, members = household.members) }
        viewModelScope.launch {
            // Groups and goal info are fetched one after another, and only after categories
            // succeed. A failure in either falls back to an empty list, so only a categories
            // failure sets error.
            getCategories(household.id).onSuccess { all ->
                val groups = getCategoryGroups(household.id).getOrDefault(emptyList())
                // Goal info is keyed by categoryId. If two entries share an id, associateBy keeps
                // the later one.
                val goals = getCommonCategoryGoalInfo(currentMonth(), household.id).getOrDefault(emptyList())
                // Only COMMON categories reach the state. Any other type returned for the
                // household is dropped here.
                _state.update {
                    it.copy(
                        isLoading = false,
                        categories = all.filter { cat -> cat.type == CategoryType.COMMON },
                        groups = groups,
                        goalInfo = goals.associateBy { g -> g.categoryId }
                    )
                }
            }.onFailure { e ->
                _state.update { it.copy(isLoading = false, error = e.errorMessage()) }
            }
        }
    }

    /**
     * reassignToCategoryId is passed through as given, null included. isLoading is cleared either
     * by the reload on success or by the failure branch.
     */
    fun delete(categoryId: String, reassignToCategoryId: String?) {
        _state.update { it.copy(isLoading = true) }
        viewModelScope.launch {
            deleteCategory(categoryId, reassignToCategoryId)
                .onSuccess { load() }
                .onFailure { e ->
                    _state.update { it.copy(isLoading = false, error = e.errorMessage()) }
                }
        }
    }

    fun create(
        name: String,
        type: CategoryType,
        monthlyBudget: Double,
        splits: List<Pair<String, Double>>,
        groupId: String? = null
    ) {
        val household = session.activeHousehold.value ?: return
        _state.update { it.copy(isLoading = true) }
        viewModelScope.launch {
            createCategory(household.id, name, type, monthlyBudget, splits, groupId)
                .onSuccess { load() }
                .onFailure { e ->
                    _state.update { it.copy(isLoading = false, error = e.errorMessage()) }
                }
        }
    }

    /**
     * Unlike delete and create, the group actions leave isLoading untouched while the call runs.
     */
    fun renameGroup(id: String, name: String) {
        viewModelScope.launch {
            updateCategoryGroup(id, name)
                .onSuccess { load() }
                .onFailure { e -> _state.update { it.copy(error = e.errorMessage()) } }
        }
    }

    fun deleteGroup(id: String) {
        viewModelScope.launch {
            deleteCategoryGroup(id)
                .onSuccess { load() }
                .onFailure { e -> _state.update { it.copy(error = e.errorMessage()) } }
        }
    }

    /**
     * On success the categories are not reloaded. Only groups is replaced, and justCreatedGroupId
     * is set to the new group's id for the UI to react to.
     */
    fun createGroup(name: String) {
        val household = session.activeHousehold.value ?: return
        viewModelScope.launch {
            createCategoryGroup(household.id, name)
                .onSuccess { group ->
                    // Refresh groups so the new one is listed; keep the current ones if that fails.
                    val updated = getCategoryGroups(household.id).getOrDefault(_state.value.groups)
                    _state.update { it.copy(groups = updated, justCreatedGroupId = group.id) }
                }.onFailure { e ->
                    _state.update { it.copy(error = e.errorMessage()) }
                }
        }
    }

    /** Called once the newly created group has been handled by the UI. */
    fun clearJustCreatedGroup() = _state.update { it.copy(justCreatedGroupId = null) }
}
