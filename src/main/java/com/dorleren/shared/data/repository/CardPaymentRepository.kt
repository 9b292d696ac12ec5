package com.dorleren.shared.data.repository

import com.dorleren.shared.domain.model.CardPayment

interface CardPaymentRepository {
    /**
     * Takes no account or household argument.
     */
    suspend fun getAll(): Result<List<CardPayment>>

    /**
     * Pays a card from a bank account.
     */
    suspend fun pay(sourceAccountId: String, cardAccountId: String, amount: Double): Result<CardPayment>
}
