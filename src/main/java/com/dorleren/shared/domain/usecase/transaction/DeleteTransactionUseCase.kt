/*
 * Deletes a transaction by id through the repository and returns its Result unchanged, with no
 * checks first.
 */
package com.dorleren.shared.domain.usecase.transaction

import com.dorleren.shared.data.repository.TransactionRepository

class DeleteTransactionUseCase(private val repository: TransactionRepository) {
    suspend operator fun invoke(transactionId: String): Result<Unit> = repository.delete(transactionId)
}
