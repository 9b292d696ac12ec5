package com.dorleren.ui.personal

import com.dorleren.shared.domain.model.BankAccount
import com.dorleren.shared.domain.model.Category
import com.dorleren.shared.domain.model.PersonalCategory
import com.dorleren.shared.domain.model.Transaction
import com.dorleren.shared.domain.util.currentMonth

/** UI state for the personal transactions screen. */
data class PersonalTransactionsUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val transactions: List<Transaction> = emptyList(),
    val accounts: List<BankAccount> = emptyList(),
    val categories: List<PersonalCategory> = emptyList(),
    val commonCategories: List<Category> = emptyList(),
    val addNonce: Int = 0,
    // Month the list is currently scoped to.
    val month: String = currentMonth(),
)
