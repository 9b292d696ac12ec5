/*
 * Drives a screen that edits one account, identified by accountId, and keeps all screen data in
 * one EditAccountUiState published through a StateFlow. Loading starts at construction: it fetches
 * categories and all accounts, then picks out this account and the on-budget accounts that can
 * fund it. Save and delete set done when they succeed. Card payments and deposits reload
 * everything when they succeed, so the account's values on screen include the change. Each failure
 * becomes an error message in the state rather than an exception.
 */
package com.dorleren.ui.personal

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorleren.shared.domain.model.AccountType
import com.dorleren.shared.domain.model.TransactionType
import com.dorleren.shared.domain.model.isOffBudget
import com.dorleren.shared.domain.usecase.account.DeleteAccountUseCase
import com.dorleren.shared.domain.usecase.account.GetAccountsUseCase
import com.dorleren.shared.domain.usecase.account.PayCreditCardUseCase
import com.dorleren.shared.domain.usecase.account.UpdateAccountUseCase
import com.dorleren.shared.domain.usecase.personalcategory.GetPersonalCategoriesUseCase
import com.dorleren.shared.domain.usecase.transaction.AddTransactionUseCase
import com.dorleren.shared.util.errorMessage
import com.dorleren.ui.di.SessionState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class EditAccountViewModel(
    private val accountId: String,
    private val getAccounts: GetAccountsUseCase,
    private val updateAccount: UpdateAccountUseCase,
    private val deleteAccount: DeleteAccountUseCase,
    private val getPersonalCategories: GetPersonalCategoriesUseCase,
    private val payCreditCard: PayCreditCardUseCase,
    private val addTransaction: AddTransactionUseCase,
    private val session: SessionState,
) : ViewModel() {

    /**
     * This is the only writable copy of the state. Callers see the read-only state below, so every
     * change goes through update here.
     */
    private val _state = MutableStateFlow(EditAccountUiState())
    val state: StateFlow<EditAccountUiState> = _state.asStateFlow()

    init {
        load()
    }

    /**
     * This is public, so the screen can retry. It clears any earlier error before fetching.
     */
    fun load() {
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            // A category failure does not stop loading: categories fall back to an empty list, and
            // the account still loads.
            val categories = getPersonalCategories().getOrDefault(emptyList())
            getAccounts().fold(
                onSuccess = { all ->
                    val account = all.firstOrNull { it.id == accountId }
                    if (account == null) {
                        // An unknown id is reported as an error, so the screen does not end
                        // loading with a null account and no message.
                        _state.update { it.copy(isLoading = false, error = "Compte introuvable") }
                    } else {
                        // Funding sources leave out off-budget accounts and the account itself.
                        // For example, with A (this account), B (on budget) and C (off budget),
                        // only B is listed.
                        val others = all.filter { !it.type.isOffBudget && it.id != accountId }
                        _state.update {
                            it.copy(
                                isLoading = false,
                                account = account,
                                categories = categories,
                                sourceAccounts = others,
                            )
                        }
                    }
                },
                onFailure = { e -> _state.update { it.copy(isLoading = false, error = e.errorMessage()) } },
            )
        }
    }

    fun save(
        name: String,
        balance: Double,
        type: AccountType = AccountType.CHEQUE,
        fundingCategoryId: String? = null,
    ) {
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            // done is set only on success; a failure keeps the screen open with the error
            // shown.
            updateAccount(accountId, name, balance, type, fundingCategoryId).fold(
                onSuccess = { _state.update { it.copy(isLoading = false, done = true) } },
                onFailure = { e -> _state.update { it.copy(isLoading = false, error = e.errorMessage()) } },
            )
        }
    }

    fun delete() {
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            deleteAccount(accountId).fold(
                onSuccess = { _state.update { it.copy(isLoading = false, done = true) } },
                onFailure = { e -> _state.update { it.copy(isLoading = false, error = e.errorMessage()) } },
            )
        }
    }

    /**
     * Unlike save and delete, this does not set isLoading itself. On success it calls load, which
     * sets isLoading while it refreshes.
     */
    fun payCard(sourceAccountId: String, amount: Double) {
        viewModelScope.launch {
            payCreditCard(sourceAccountId, accountId, amount).fold(
                onSuccess = { load() },
                onFailure = { e -> _state.update { it.copy(error = e.errorMessage()) } },
            )
        }
    }

    // Records the deposit as an expense on the source account, in this account's funding category.
    fun deposit(sourceAccountId: String, amount: Double, date: Long) {
        // This returns without doing anything if the account has not loaded yet or has no funding
        // category, because the expense needs a category.
        val account = _state.value.account ?: return
        val categoryId = account.fundingCategoryId ?: return
        viewModelScope.launch {
            addTransaction(
                sourceAccountId,
                TransactionType.EXPENSE,
                amount,
                categoryId,
                null,
                date,
                null,
            ).fold(
                onSuccess = { load() },
                onFailure = { e -> _state.update { it.copy(error = e.errorMessage()) } },
            )
        }
    }
}
