/*
 * Passes an account id, statement balance and contribution (0.0 when omitted) straight to the
 * repository's reconcileLines and returns its Result unchanged, with no checks.
 */
package com.dorleren.shared.domain.usecase.reconciliation

import com.dorleren.shared.data.repository.AccountReconciliationRepository
import com.dorleren.shared.domain.model.AccountReconciliation

class ReconcileLinesUseCase(private val repository: AccountReconciliationRepository) {
    suspend operator fun invoke(
        accountId: String,
        statementBalance: Double,
        contribution: Double = 0.0,
    ): Result<AccountReconciliation> =
        repository.reconcileLines(accountId, statementBalance, contribution)
}
