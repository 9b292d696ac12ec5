package com.dorleren.ui.personal

import com.dorleren.shared.domain.model.BankAccount

/** UI state for the personal account list. */
data class PersonalAccountsUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val accounts: List<BankAccount> = emptyList(),
    val total: Double = 0.0,
)
