package com.dorleren.ui.personal

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dorleren.shared.domain.model.AllocationDelta
import com.dorleren.shared.domain.usecase.allocation.ApplyAllocationDeltasUseCase
import com.dorleren.shared.domain.usecase.allocation.FundCommonWithSourcesUseCase
import com.dorleren.shared.domain.usecase.allocation.GetBudgetOverviewUseCase
import com.dorleren.shared.domain.usecase.allocation.GetCommonSpentUseCase
import com.dorleren.shared.domain.usecase.allocation.SetCategoryAllocationUseCase
import com.dorleren.shared.domain.usecase.allocation.SetCommonBudgetAllocationUseCase
import com.dorleren.shared.domain.usecase.allocation.SetProjectAllocationUseCase
import com.dorleren.shared.domain.usecase.goal.CommonGoalTarget
import com.dorleren.shared.domain.usecase.goal.GetCommonGoalTargetUseCase
import com.dorleren.shared.domain.usecase.installment.CreateInstallmentUseCase
import com.dorleren.shared.domain.usecase.installment.GetInstallmentsUseCase
import com.dorleren.shared.domain.usecase.personalcategory.CreatePersonalCategoryUseCase
import com.dorleren.shared.domain.usecase.personalcategory.UpdatePersonalCategoryUseCase
import com.dorleren.shared.domain.usecase.personalcategorygroup.CreatePersonalCategoryGroupUseCase
import com.dorleren.shared.domain.usecase.personalcategorygroup.DeletePersonalCategoryGroupUseCase
import com.dorleren.shared.domain.usecase.personalcategorygroup.GetPersonalCategoryGroupsUseCase
import com.dorleren.shared.domain.usecase.personalcategorygroup.UpdatePersonalCategoryGroupUseCase
import com.dorleren.shared.domain.util.addMonths
import com.dorleren.shared.domain.util.currentMonth
import com.dorleren.shared.util.errorMessage
import com.dorleren.ui.di.SessionState

import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Household-wide allocation board for a month. Loads [getBudgetOverview] for the totals and the
 * allocation buckets (personal categories + projects), plus the household Common
 * Budget allocation + its goal and spend. Exposes
 * mutators that persist then reload: set a category's amount, set a project's amount, set the
 * Common allocation.
 */
class AllocationsViewModel(
    private val getBudgetOverview: GetBudgetOverviewUseCase,
    private val setCategoryAllocation: SetCategoryAllocationUseCase,
    private val applyAllocationDeltas: ApplyAllocationDeltasUseCase,
    private val setProjectAllocation: SetProjectAllocationUseCase,
    private val getCommonSpent: GetCommonSpentUseCase,
    private val getCommonGoalTarget: GetCommonGoalTargetUseCase,
    private val setCommonBudgetAllocation: SetCommonBudgetAllocationUseCase,
    private val fundCommonBudget: FundCommonWithSourcesUseCase,
    private val createPersonalCategory: CreatePersonalCategoryUseCase,
    private val updatePersonalCategory: UpdatePersonalCategoryUseCase,
    private val getPersonalCategoryGroups: GetPersonalCategoryGroupsUseCase,
    private val updatePersonalCategoryGroup: UpdatePersonalCategoryGroupUseCase,
    private val deletePersonalCategoryGroup: DeletePersonalCategoryGroupUseCase,
    private val createPersonalCategoryGroup: CreatePersonalCategoryGroupUseCase,
    private val getInstallments: GetInstallmentsUseCase,
    private val createInstallment: CreateInstallmentUseCase,
    private val session: SessionState,
) : ViewModel() {

    private val _state = MutableStateFlow(AllocationsUiState())
    val state: StateFlow<AllocationsUiState> = _state.asStateFlow()
    private var loadJob: Job? = null

    init {
        viewModelScope.launch {
            // Each emitted month triggers a full load; the month navigation methods only set the
            // session month and rely on this collector to reload.
            session.selectedMonth.collect { month -> load(month) }
        }
    }

    /**
     * Defaults to the month in state, so the mutators' bare load() reloads the month being viewed.
     */
    fun load(month: String = _state.value.month) {
        val householdId = session.activeHousehold.value?.id
        val me = session.currentUser.value?.id
        // Single-member household => solo mode: the common budget spend and goal are skipped and
        // the overview is asked without the common budget.
        val soloMode = session.activeHousehold.value?.members?.size == 1
        // Sets the month and clears the old error before the request, so the screen shows the new
        // month as loading.
        _state.update {
            it.copy(isLoading = true, error = null, month = month)
        }
        // A new load cancels the one still running, so an older month never overwrites the newer.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            val result = getBudgetOverview(month, householdId, !soloMode).also { ensureActive() }
            result.fold(
                onSuccess = { snapshot ->
                    val commonSpent = if (householdId == null || me == null || soloMode) 0.0
                        else getCommonSpent(month, householdId, me).getOrElse { 0.0 }
                    val goal = if (householdId == null || me == null || soloMode) CommonGoalTarget(0.0, null, emptyList())
                        else getCommonGoalTarget(householdId, me).getOrElse { CommonGoalTarget(0.0, null, emptyList()) }
                    val groups = getPersonalCategoryGroups().getOrElse { emptyList() }
                    val installments = getInstallments().getOrElse { emptyList() }.associateBy { it.categoryId }
                    // The use cases turn a cancellation into a failed Result, so it is checked here.
                    ensureActive()
                    _state.update { it.copy(isLoading = false, accountsTotal = snapshot.accountsTotal,
                        totalAllocated = snapshot.totalAllocated, toAssign = snapshot.toAssign,
                        commonAllocated = snapshot.commonAllocated, commonSpent = commonSpent,
                        commonRemaining = snapshot.commonAllocated - commonSpent,
                        commonGoalTarget = goal.target, commonGoalDueDay = goal.dueDay, commonGoalLines = goal.lines,
                        categories = snapshot.categories,
                        projects = snapshot.projects, creditCards = snapshot.creditCards,
                        futureAllocations = snapshot.futureAllocations, groups = groups, installments = installments,
                        isSolo = soloMode) }
                },
                onFailure = { e -> _state.update { it.copy(isLoading = false, error = e.errorMessage()) } },
            )
        }
    }

    /**
     * Steps from the session's month, not the month held in state.
     */
    fun goToPreviousMonth() = session.setSelectedMonth(addMonths(session.selectedMonth.value, -1))

    fun goToNextMonth() = session.setSelectedMonth(addMonths(session.selectedMonth.value, 1))

    fun goToCurrentMonth() = session.setSelectedMonth(currentMonth())

    /** Set a personal category's allocation for the viewed month. */
    fun setCategoryAmount(categoryId: String, amount: Double) {
        // The month is captured before launching, so a month change during the write does not
        // redirect it.
        val month = _state.value.month
        viewModelScope.launch {
            setCategoryAllocation(categoryId, month, amount)
                .onSuccess { load() }
                .onFailure { e -> _state.update { it.copy(error = e.errorMessage()) } }
        }
    }

    /** Set a project's allocation for the viewed month. */
    fun setProjectAmount(projectId: String, amount: Double) {
        val month = _state.value.month
        viewModelScope.launch {
            setProjectAllocation(projectId, month, amount)
                .onSuccess { load() }
                .onFailure { e -> _state.update { it.copy(error = e.errorMessage()) } }
        }
    }

    /** Set the household Common Budget allocation for the viewed month. */
    fun setCommonAmount(amount: Double) {
        val month = _state.value.month
        viewModelScope.launch {
            setCommonBudgetAllocation(month, amount)
                .onSuccess { load() }
                .onFailure { e -> _state.update { it.copy(error = e.errorMessage()) } }
        }
    }

    /** Fund a target category from user-specified [sources] (the "borrow from other
     *  categories" flow): target += targetDelta, each source -= its leg, applied as one batch of
     *  deltas, then reload. Does nothing unless [targetDelta] is positive. */
    fun fundWithSources(targetId: String, targetMonth: String, targetDelta: Double, sources: List<SourceLeg>) {
        // The target leg is positive and each source leg is negated: target 50 from sources of 30
        // and 20 gives +50, -30, -20. The legs are not checked to sum to the target.
        if (targetDelta <= 0.0) return
        val deltas = buildList {
            add(AllocationDelta(targetId, targetMonth, targetDelta))
            sources.forEach { add(AllocationDelta(it.categoryId, it.month, -it.amount)) }
        }
        viewModelScope.launch {
            // All deltas go in one call rather than one write per category.
            applyAllocationDeltas(deltas)
                .onSuccess { load() }
                .onFailure { e -> _state.update { it.copy(error = e.errorMessage()) } }
        }
    }

    /** Apply each positive [RebalanceReduction], then reload. Category reductions go through
     *  [applyAllocationDeltas] as one batch; a project's allocation for the month is lowered by the
     *  reduction (never below zero), as is the household Common allocation
     *  ([SourceKind.COMMON_BUDGET]). Every write is attempted; the first failure becomes the error. */
    fun rebalance(reductions: List<RebalanceReduction>) {
        // Zero and negative amounts are dropped; each kept category reduction becomes a negative
        // delta, e.g. 30 becomes -30.
        val catDeltas = reductions.filter { it.kind == SourceKind.CATEGORY && it.amount > 0.0 }
            .map { AllocationDelta(it.id, it.month, -it.amount) }
        val projects = reductions.filter { it.kind == SourceKind.PROJECT && it.amount > 0.0 }
        val commons = reductions.filter { it.kind == SourceKind.COMMON_BUDGET && it.amount > 0.0 }
        // Nothing to write, so no coroutine and no reload.
        if (catDeltas.isEmpty() && projects.isEmpty() && commons.isEmpty()) return
        // The board as it is when asked, before any write lets a month change come in.
        val loaded = _state.value
        viewModelScope.launch {
            // Holds the first error only; later writes still run after a failure instead of
            // stopping the batch.
            var failure: Throwable? = null
            if (catDeltas.isNotEmpty()) failure = failure ?: applyAllocationDeltas(catDeltas).exceptionOrNull()
            // What each project keeps after the reductions written so far.
            val projectLeft = loaded.projects.associate { it.id to it.myMonthAmount }.toMutableMap()
            for (r in projects) {
                // Reads the project's amount from the loaded board rather than fetching it, then
                // floors the result at zero: a current 50 with a reduction of 80 writes 0, not -30.
                val left = ((projectLeft[r.id] ?: 0.0) - r.amount).coerceAtLeast(0.0)
                projectLeft[r.id] = left
                val projectError = setProjectAllocation(
                    r.id,
                    r.month,
                    left,
                ).exceptionOrNull()
                failure = failure ?: projectError
            }
            // Each entry subtracts from what the previous one left of the loaded Common allocation.
            var commonLeft = loaded.commonAllocated
            for (r in commons) {
                commonLeft = (commonLeft - r.amount).coerceAtLeast(0.0)
                val commonError = setCommonBudgetAllocation(
                    r.month,
                    commonLeft,
                ).exceptionOrNull()
                failure = failure ?: commonError
            }
            failure?.let { e -> _state.update { it.copy(error = e.errorMessage()) } }
            // Reloads even after a failure, so the board shows whichever writes did succeed.
            load()
        }
    }

    /** Fund the household Common Budget allocation from [sources]: commonAllocated += targetDelta,
     *  each source −= its leg, in one use-case call, then reload. Does nothing unless [targetDelta]
     *  is positive. */
    fun fundCommonWithSources(month: String, targetDelta: Double, sources: List<SourceLeg>) {
        if (targetDelta <= 0.0) return
        // Only the source legs go in the delta list; the Common increase travels separately as
        // targetDelta.
        val deltas = sources.map { AllocationDelta(it.categoryId, it.month, -it.amount) }
        viewModelScope.launch {
            fundCommonBudget(month, targetDelta, deltas)
                .onSuccess { load() }
                .onFailure { e -> _state.update { it.copy(error = e.errorMessage()) } }
        }
    }

    /** Create a new personal category, then reload so it appears on the board. */
    fun createCategory(name: String, groupId: String? = null) {
        viewModelScope.launch {
            createPersonalCategory(name, groupId)
                .onSuccess { load() }
                .onFailure { e -> _state.update { it.copy(error = e.errorMessage()) } }
        }
    }

    /** Create a personal group, then reload; [onCreated] receives its id so the caller can file a
     *  freshly-created category into it. */
    fun createGroup(name: String, onCreated: (String) -> Unit = {}) {
        viewModelScope.launch {
            createPersonalCategoryGroup(name)
                .onSuccess { group -> onCreated(group.id); load() }
                .onFailure { e -> _state.update { it.copy(error = e.errorMessage()) } }
        }
    }

    /** Create an installment, then reload. */
    fun createInstallment(name: String, monthlyAmount: Double, termMonths: Int) {
        viewModelScope.launch {
            // Call the use case explicitly; a bare call would resolve to this method.
            createInstallment.invoke(name, monthlyAmount, termMonths)
                .onSuccess { load() }
                .onFailure { e -> _state.update { it.copy(error = e.errorMessage()) } }
        }
    }

    /** Rename a personal group, then reload. */
    fun renameGroup(id: String, name: String) {
        viewModelScope.launch {
            updatePersonalCategoryGroup(id, name)
                .onSuccess { load() }
                .onFailure { e -> _state.update { it.copy(error = e.errorMessage()) } }
        }
    }

    /** Delete a personal group, then reload. When [destGroupId] is non-null, each category in
     *  [moveCategories] is first updated into that group. The delete runs in any case; the first
     *  failure surfaces as [error]. */
    fun deleteGroup(id: String, moveCategories: List<Pair<String, String>> = emptyList(), destGroupId: String? = null) {
        viewModelScope.launch {
            var failure: Throwable? = null
            // With no destination group the categories are not moved, but the group is still
            // deleted below.
            if (destGroupId != null) {
                for ((categoryId, name) in moveCategories) {
                    val moveError = updatePersonalCategory(categoryId, name, destGroupId).exceptionOrNull()
                    failure = failure ?: moveError
                }
            }
            val deleteError = deletePersonalCategoryGroup(id).exceptionOrNull()
            failure = failure ?: deleteError
            failure?.let { e -> _state.update { it.copy(error = e.errorMessage()) } }
            // Reloads in every case so any categories already moved, or a group already deleted,
            // show up despite a later failure.
            load()
        }
    }
}
