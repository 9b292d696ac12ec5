/*
 * Holds the personal account list state and drives it through account use cases. Each action sets
 * isLoading, clears error, then runs its use case in viewModelScope. Create and delete call load
 * on success so the list reflects the change. Any failure clears isLoading and stores the error
 * message.
 */
package com.dorleren.ui.personal

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorleren.shared.domain.model.AccountType
import com.dorleren.shared.domain.usecase.account.CreateAccountUseCase
import com.dorleren.shared.domain.usecase.account.DeleteAccountUseCase
import com.dorleren.shared.domain.usecase.account.GetAccountsUseCase
import com.dorleren.shared.util.errorMessage
import com.dorleren.ui.di.SessionState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PersonalAccountsViewModel(
    private val getAccounts: GetAccountsUseCase,
    private val createAccount: CreateAccountUseCase,
    private val deleteAccount: DeleteAccountUseCase,
    private val session: SessionState,
) : ViewModel() {

    private val _state = MutableStateFlow(PersonalAccountsUiState())
    val state: StateFlow<PersonalAccountsUiState> = _state.asStateFlow()

    /**
     * The list is fetched as soon as the view model is created, so no call from the screen is
     * needed for the first load.
     */
    init { load() }

    fun load() {
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            getAccounts()
                .onSuccess { accounts ->
                    _state.update {
                        // Total is the sum of all balances, so balances 100.0 and -25.5 give 74.5;
                        // an empty list gives 0.0.
                        it.copy(isLoading = false, accounts = accounts, total = accounts.sumOf { a -> a.balance })
                    }
                }
                .onFailure { e -> _state.update { it.copy(isLoading = false, error = e.errorMessage()) } }
        }
    }

    fun delete(id: String) {
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            // On success isLoading stays true until the reload started by load finishes.
            deleteAccount(id)
                .onSuccess { load() }
                .onFailure { e -> _state.update { it.copy(isLoading = false, error = e.errorMessage()) } }
        }
    }

    fun create(name: String, balance: Double, type: AccountType = AccountType.CHEQUE) {
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            createAccount(name, balance, type)
                .onSuccess { load() }
                .onFailure { e -> _state.update { it.copy(isLoading = false, error = e.errorMessage()) } }
        }
    }
}
