/*
 * Passes a transaction id and new clearance status straight to the repository's setClearance and
 * returns its Result<Transaction> unchanged, with no checks.
 */
package com.dorleren.shared.domain.usecase.transaction

import com.dorleren.shared.data.repository.TransactionRepository
import com.dorleren.shared.domain.model.ClearanceStatus
import com.dorleren.shared.domain.model.Transaction

class SetClearanceUseCase(private val repository: TransactionRepository) {
    suspend operator fun invoke(txId: String, clearance: ClearanceStatus): Result<Transaction> =
        repository.setClearance(txId, clearance)
}
