/*
 * Declares listing card payments and paying a card from a bank account, plus an internal no-op
 * implementation that returns an empty list and refuses payments.
 */
package com.dorleren.shared.data.repository

import com.dorleren.shared.domain.model.CardPayment

interface CardPaymentRepository {
    suspend fun getAll(): Result<List<CardPayment>>

    /**
     * Pays a card from a bank account.
     */
    suspend fun pay(sourceAccountId: String, cardAccountId: String, amount: Double): Result<CardPayment>
}

internal val emptyCardPaymentRepository: CardPaymentRepository = object : CardPaymentRepository {
    override suspend fun getAll(): Result<List<CardPayment>> = Result.success(emptyList())

    // Always fails with UnsupportedOperationException, so callers must handle a failed Result
    // rather than assume money moved.
    override suspend fun pay(
        sourceAccountId: String,
        cardAccountId: String,
        amount: Double
    ): Result<CardPayment> = Result.failure(UnsupportedOperationException("no-op repository"))
}
