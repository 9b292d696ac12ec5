/*
 * Shows the signed-in user's transactions for one month, together with the accounts and categories
 * needed to add new ones. The session's selected month drives the screen: the init collector
 * starts a load for each month it receives, and the month navigation methods only write to the
 * session. Each load gathers accounts, personal categories and the household's common categories,
 * then filters all transactions to the user and month. Adding or deleting a transaction ends with
 * a fresh load on success.
 */
package com.dorleren.ui.personal

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorleren.shared.domain.model.AccountType
import com.dorleren.shared.domain.model.CategoryType
import com.dorleren.shared.domain.model.TransactionType
import com.dorleren.shared.domain.usecase.account.GetAccountsUseCase
import com.dorleren.shared.domain.usecase.category.GetCategoriesUseCase
import com.dorleren.shared.domain.usecase.personalcategory.GetPersonalCategoriesUseCase
import com.dorleren.shared.domain.usecase.transaction.AddTransactionUseCase
import com.dorleren.shared.domain.usecase.transaction.DeleteTransactionUseCase
import com.dorleren.shared.domain.usecase.transaction.GetTransactionsUseCase
import com.dorleren.shared.domain.util.addMonths
import com.dorleren.shared.domain.util.currentMonth
import com.dorleren.shared.domain.util.monthKey
import com.dorleren.shared.util.errorMessage
import com.dorleren.ui.di.SessionState
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PersonalTransactionsViewModel(
    private val getTransactions: GetTransactionsUseCase,
    private val getAccounts: GetAccountsUseCase,
    private val getPersonalCategories: GetPersonalCategoriesUseCase,
    private val getCategories: GetCategoriesUseCase,
    private val addTransaction: AddTransactionUseCase,
    private val deleteTransaction: DeleteTransactionUseCase,
    private val session: SessionState,
) : ViewModel() {

    private val _state = MutableStateFlow(PersonalTransactionsUiState())
    val state: StateFlow<PersonalTransactionsUiState> = _state.asStateFlow()
    /**
     * Holds the running load so the next one can cancel it. Add and delete coroutines are not kept
     * here, so a load never cancels them.
     */
    private var loadJob: Job? = null

    init {
        viewModelScope.launch {
            // Each month the session emits starts a load, so a month change reaches the list
            // without the screen calling load itself.
            session.selectedMonth.collect { load(it) }
        }
    }

    /**
     * Defaults to the session month, so add and delete reload the month the session holds, not the
     * month stored in state.
     */
    fun load(month: String = session.selectedMonth.value) {
        // The month is written before fetching, so it changes at once while the old transactions
        // stay visible until the new list arrives.
        _state.update { it.copy(isLoading = true, error = null, month = month) }
        // A new load cancels the one still running, so an older month never overwrites the newer.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Placement accounts are dropped from the account list kept in state.
            val accounts = (getAccounts().getOrNull() ?: emptyList())
                .filter { it.type != AccountType.PLACEMENT }
            val personalCategories = getPersonalCategories().getOrNull() ?: emptyList()
            // The common categories shared in the active household.
            val household = session.activeHousehold.value
            // Without an active household no common categories are fetched and the list stays
            // empty.
            val commonCategories = if (household == null) emptyList() else {
                (getCategories(household.id).getOrNull() ?: emptyList())
                    .filter { it.type == CategoryType.COMMON }
            }
            // A null user id keeps only transactions whose userId is also null.
            val userId = session.currentUser.value?.id
            // Only a failure here sets an error. Account or category failures fall back to empty
            // lists and the load still succeeds.
            // The use cases turn a cancellation into a failed Result, so it is checked here.
            getTransactions().also { ensureActive() }.fold(
                onSuccess = { all ->
                    val filtered = all
                        .filter { it.userId == userId && it.date.monthKey() == month }
                        .sortedByDescending { it.date }
                    _state.update {
                        it.copy(
                            isLoading = false,
                            transactions = filtered,
                            accounts = accounts,
                            categories = personalCategories,
                            commonCategories = commonCategories,
                        )
                    }
                },
                onFailure = { e -> _state.update { it.copy(isLoading = false, error = e.errorMessage()) } },
            )
        }
    }

    /**
     * The step is taken from the session month, not from state.month. The reload then comes
     * through the init collector.
     */
    fun goToPreviousMonth() = session.setSelectedMonth(session.selectedMonth.value.addMonths(-1))

    fun goToNextMonth() = session.setSelectedMonth(session.selectedMonth.value.addMonths(1))

    fun goToCurrentMonth() = session.setSelectedMonth(currentMonth())

    fun add(
        accountId: String,
        type: TransactionType,
        amount: Double,
        personalCategoryId: String?,
        commonCategoryId: String?,
        date: Long,
        description: String?,
    ) {
        // Loading shows during the save. On failure it is cleared with the error, and on success
        // load() takes over.
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            addTransaction(accountId, type, amount, personalCategoryId, commonCategoryId, date, description).fold(
                onSuccess = {
                    _state.update { it.copy(addNonce = it.addNonce + 1) }
                    load()
                },
                onFailure = { e -> _state.update { it.copy(isLoading = false, error = e.errorMessage()) } },
            )
        }
    }

    /**
     * Delete sets no loading flag, and a failure leaves the current list in place with only the
     * error set.
     */
    fun delete(id: String) {
        viewModelScope.launch {
            deleteTransaction(id).fold(
                onSuccess = { load() },
                onFailure = { e -> _state.update { it.copy(error = e.errorMessage()) } },
            )
        }
    }
}
