/*
 * Drives the edit screen for one personal transaction through a single state flow. load gathers
 * accounts, categories and the transaction, while save and delete each send one change for the
 * fixed transactionId. Each action first sets isLoading and clears error, then runs in
 * viewModelScope. It ends by clearing isLoading and either storing the error message or, for save
 * and delete, setting done. Nothing stops save or delete from being called before load has
 * finished.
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
import com.dorleren.shared.domain.usecase.transaction.DeleteTransactionUseCase
import com.dorleren.shared.domain.usecase.transaction.GetTransactionsUseCase
import com.dorleren.shared.domain.usecase.transaction.UpdateTransactionUseCase
import com.dorleren.shared.util.errorMessage
import com.dorleren.ui.di.SessionState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Loads one transaction by id together with the accounts and categories it can be edited against.
 * Both save and delete report success through the same done flag.
 */
class EditPersonalTransactionViewModel(
    private val transactionId: String,
    private val getTransactions: GetTransactionsUseCase,
    private val getAccounts: GetAccountsUseCase,
    private val getPersonalCategories: GetPersonalCategoriesUseCase,
    private val getCategories: GetCategoriesUseCase,
    private val updateTransaction: UpdateTransactionUseCase,
    private val deleteTransaction: DeleteTransactionUseCase,
    private val session: SessionState,
) : ViewModel() {

    /**
     * Only this class writes the state; the UI reads it through the read-only state property.
     */
    private val _state = MutableStateFlow(EditPersonalTransactionUiState())
    val state: StateFlow<EditPersonalTransactionUiState> = _state.asStateFlow()

    init {
        // Runs at construction, so the state already has isLoading true before any collector sees
        // it.
        load()
    }

    fun load() {
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            // A failed account fetch becomes an empty list rather than an error, so in load only
            // getTransactions can set error; PLACEMENT accounts are removed before they reach the
            // screen.
            val accounts = getAccounts().getOrDefault(emptyList())
                .filter { it.type != AccountType.PLACEMENT } // pas de PLACEMENT
            // Personal categories fall back to an empty list on failure in the same way.
            val personal = getPersonalCategories().getOrDefault(emptyList())
            // Sans household actif, aucune catégorie commune
            val common = session.activeHousehold.value?.id?.let { householdId ->
                getCategories(householdId)
                    .getOrDefault(emptyList())
                    .filter { it.type == CategoryType.COMMON }
            } ?: emptyList()
            // The whole list is fetched and searched by id. A missing id still clears isLoading,
            // leaves transaction null and sets the not-found message.
            getTransactions()
                .onSuccess { list ->
                    val tx = list.find { it.id == transactionId }
                    _state.update {
                        it.copy(
                            isLoading = false,
                            transaction = tx,
                            accounts = accounts,
                            categories = personal,
                            commonCategories = common,
                            error = if (tx == null) "Transaction introuvable" else null,
                        )
                    }
                }
                .onFailure { e -> _state.update { it.copy(isLoading = false, error = e.errorMessage()) } }
        }
    }

    /**
     * All editable fields are sent together, and either category id may be null.
     */
    fun save(
        accountId: String,
        type: TransactionType,
        amount: Double,
        personalCategoryId: String?,
        commonCategoryId: String?,
        date: Long,
        description: String?,
    ) {
        // Clearing error here also drops a not-found message left by load.
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            // Success does not reload the transaction; it only sets done.
            updateTransaction(transactionId, accountId, type, amount, personalCategoryId, commonCategoryId, date, description)
                .onSuccess { _state.update { it.copy(isLoading = false, done = true) } }
                .onFailure { e -> _state.update { it.copy(isLoading = false, error = e.errorMessage()) } }
        }
    }

    fun delete() {
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            // On failure done stays false and the message goes to error.
            deleteTransaction(transactionId)
                .onSuccess { _state.update { it.copy(isLoading = false, done = true) } }
                .onFailure { e -> _state.update { it.copy(isLoading = false, error = e.errorMessage()) } }
        }
    }
}
