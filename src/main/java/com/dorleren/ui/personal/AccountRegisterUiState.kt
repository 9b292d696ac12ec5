/*
 * Carries what the account register screen shows: the selected account and its rows, account and
 * category choices, the cleared balance and reconciliation input.
 */
package com.dorleren.ui.personal

import com.dorleren.shared.domain.model.BankAccount
import com.dorleren.shared.domain.model.Category
import com.dorleren.shared.domain.model.PersonalCategory

/**
 * statementBalanceText stays as raw entered text, apart from the Double clearedBalance.
 */
data class AccountRegisterUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val account: BankAccount? = null,
    val rows: List<RegisterRow> = emptyList(),
    val accounts: List<BankAccount> = emptyList(),
    val personalCategories: List<PersonalCategory> = emptyList(),
    val commonCategories: List<Category> = emptyList(),
    val clearedBalance: Double = 0.0,
    val isReconciling: Boolean = false,
    val statementBalanceText: String = "",
    val addNonce: Int = 0,
)
