package com.dorleren.shared.domain.model

/**
 * Paiement d'un compte source vers un compte carte de crédit.
 */
data class CardPayment(
    val id: String,
    val userId: String,
    val sourceAccountId: String,
    val cardAccountId: String,
    val amount: Double,
    val paidAt: Long,
)
