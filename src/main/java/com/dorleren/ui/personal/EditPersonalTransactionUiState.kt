/*
 * Holds one immutable snapshot of state for editing a personal transaction, kept next to the lists
 * of accounts, personal categories and common categories.
 */
package com.dorleren.ui.personal

import com.dorleren.shared.domain.model.BankAccount
import com.dorleren.shared.domain.model.Category
import com.dorleren.shared.domain.model.PersonalCategory
import com.dorleren.shared.domain.model.Transaction

/**
 * The defaults give an empty state that is not loading or done and has no error.
 */
data class EditPersonalTransactionUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val transaction: Transaction? = null,
    val accounts: List<BankAccount> = emptyList(),
    val categories: List<PersonalCategory> = emptyList(),
    val commonCategories: List<Category> = emptyList(),
    val done: Boolean = false
)
