package com.dorleren.shared.domain.usecase.account

import com.dorleren.shared.data.repository.CardPaymentRepository
import com.dorleren.shared.domain.model.CardPayment

/**
 * Pays a credit card from a source account.
 * Thin wrapper that rejects a non-positive amount and delegates to the repository.
 */
class PayCreditCardUseCase(
    private val repository: CardPaymentRepository
) {
    suspend operator fun invoke(
        sourceAccountId: String,
        cardAccountId: String,
        amount: Double
    ): Result<CardPayment> {
        // Zero and negative amounts fail here without calling the repository; the source and card
        // ids are passed on unchecked.
        if (amount <= 0.0) return Result.failure(IllegalArgumentException("Amount must be > 0"))
        return repository.pay(sourceAccountId, cardAccountId, amount)
    }
}
