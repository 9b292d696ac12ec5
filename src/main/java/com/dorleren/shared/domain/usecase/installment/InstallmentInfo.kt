/*
 * Holds one category's installment figures: the monthly amount and term, the total, paid and
 * remaining amounts, and the number of payments left.
 */
package com.dorleren.shared.domain.usecase.installment

data class InstallmentInfo(
    val categoryId: String,
    val monthlyAmount: Double,
    val termMonths: Int,
    val total: Double,
    val paid: Double,
    val remaining: Double,
    val paymentsLeft: Int,
)
