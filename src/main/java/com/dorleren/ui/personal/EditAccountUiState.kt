/*
 * Immutable snapshot of the account-editing screen: loading and error status, the edited account,
 * selectable categories and source accounts, and a completion flag.
 */
package com.dorleren.ui.personal

import com.dorleren.shared.domain.model.BankAccount
import com.dorleren.shared.domain.model.PersonalCategory

data class EditAccountUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val account: BankAccount? = null,
    val categories: List<PersonalCategory> = emptyList(),
    val sourceAccounts: List<BankAccount> = emptyList(),
    val done: Boolean = false
)
