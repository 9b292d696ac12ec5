package com.dorleren.ui.dashboard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorleren.shared.domain.model.CategorySplit
import com.dorleren.shared.domain.usecase.allocation.GetCommonEnvelopeUseCase
import com.dorleren.shared.domain.usecase.balance.CalculateBalancesUseCase
import com.dorleren.shared.domain.usecase.transaction.DeleteTransactionUseCase
import com.dorleren.shared.domain.usecase.transaction.GetTransactionsUseCase
import com.dorleren.shared.domain.usecase.transaction.ObserveTransactionsUseCase
import com.dorleren.shared.domain.util.currentMonth
import com.dorleren.shared.util.ParityLog
import com.dorleren.shared.util.errorMessage
import com.dorleren.ui.di.SessionState
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DashboardViewModel(
    private val getTransactions: GetTransactionsUseCase,
    private val deleteTransaction: DeleteTransactionUseCase,
    private val observeTransactions: ObserveTransactionsUseCase,
    private val calculateBalances: CalculateBalancesUseCase,
    private val getSplits: suspend (String) -> Result<List<CategorySplit>>,
    private val getCommonEnvelope: GetCommonEnvelopeUseCase,
    private val session: SessionState,
) : ViewModel() {

    private val _state = MutableStateFlow(DashboardUiState())
    val state: StateFlow<DashboardUiState> = _state.asStateFlow()
    private var loadJob: Job? = null

    init {
        // Members are read from the session once, at construction.
        _state.update { it.copy(members = session.activeHousehold.value?.members ?: emptyList()) }
        refresh()
        // Reload the dashboard whenever the observed transactions change; collection
        // failures are only logged.
        viewModelScope.launch {
            // Every emission runs a full refresh. Once catch handles an error the flow completes,
            // and no further automatic refreshes occur.
            observeTransactions()
                .catch { e -> ParityLog.e("Realtime", "observe collect failed", e) }
                .collect { refresh() }
        }
    }

    fun refresh() {
        // Without an active household nothing happens, and isLoading is left as it was.
        val household = session.activeHousehold.value ?: return
        val userId = session.currentUser.value?.id
        _state.update { it.copy(isLoading = true, error = null) }
        // Each call cancels the load still running, so an older load never overwrites a newer one.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // The common envelope for the current month, fetched only when a user is known.
            // Non-fatal: a failed fetch just leaves it absent.
            val envelope = if (userId != null) {
                getCommonEnvelope(currentMonth(), household.id, userId).getOrNull()
            } else null
            // A cancelled load stops here and below, even where a use case turned the cancellation
            // into a failed Result.
            ensureActive()
            // The envelope is published before the transactions load, so it still shows if that
            // load fails.
            _state.update { it.copy(envelope = envelope) }
            getTransactions().also { ensureActive() }
                .onSuccess { list ->
                    // Only transactions with a common category feed the balances.
                    val common = list.filter { it.commonCategoryId != null }
                    // Resolve splits for every distinct common category; stop at the first failure.
                    val categoryIds = common.mapNotNull { it.commonCategoryId }.distinct()
                    var splitError: Throwable? = null
                    val splitsById = LinkedHashMap<String, List<CategorySplit>>()
                    for (categoryId in categoryIds) {
                        getSplits(categoryId)
                            .onSuccess { splitsById[categoryId] = it }
                            .onFailure { splitError = it }
                        // The first failed category ends the loop, so later categories are never
                        // requested. On error, the previous balances and transactions stay in
                        // state.
                        if (splitError != null) break
                    }
                    ensureActive()
                    splitError?.let { error ->
                        _state.update { it.copy(isLoading = false, error = errorMessage(error)) }
                    } ?: run {
                        // With no split error, every category among these transactions has an
                        // entry in splitsById, in order of first appearance.
                        val balances = calculateBalances(common, splitsById)
                        _state.update {
                            it.copy(isLoading = false, balances = balances, transactions = common)
                        }
                    }
                }
                .onFailure { e -> _state.update { it.copy(isLoading = false, error = errorMessage(e)) } }
        }
    }

    fun delete(transactionId: String) {
        viewModelScope.launch {
            // A failed delete sets only the error; isLoading and the current data stay unchanged.
            deleteTransaction(transactionId)
                .onSuccess { refresh() } // balances are recomputed from the remaining transactions
                .onFailure { e -> _state.update { it.copy(error = errorMessage(e)) } }
        }
    }
}
