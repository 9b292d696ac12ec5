package com.dorleren.shared.domain.model

// [fundingCategoryId] : catégorie de financement associée, null si aucune.
data class BankAccount(
    val id: String,
    val userId: String,
    val name: String,
    val balance: Double,
    val type: AccountType = AccountType.CHEQUE,
    val fundingCategoryId: String? = null,
    val blocked: Boolean = false,
)
