/*
 * Returns the repository's change Flow, whose Unit items signal that something changed but carry
 * no transaction data.
 */
package com.dorleren.shared.domain.usecase.transaction

import com.dorleren.shared.data.repository.TransactionRepository
import kotlinx.coroutines.flow.Flow

class ObserveTransactionsUseCase(private val repository: TransactionRepository) {
    operator fun invoke(): Flow<Unit> = repository.observeChanges()
}
