/*
 * Fetches all transactions through the repository's getAll in one suspend call, with no filter,
 * and returns its Result unchanged.
 */
package com.dorleren.shared.domain.usecase.transaction

import com.dorleren.shared.data.repository.TransactionRepository
import com.dorleren.shared.domain.model.Transaction

class GetTransactionsUseCase(private val repository: TransactionRepository) {
    suspend operator fun invoke(): Result<List<Transaction>> = repository.getAll()
}
