package com.dorleren.shared.domain.model

/** Standing monthly installment plan for a personal category. */
data class InstallmentPlan(
    val id: String,
    val userId: String,
    val personalCategoryId: String,
    val monthlyAmount: Double,
    val termMonths: Int
)
