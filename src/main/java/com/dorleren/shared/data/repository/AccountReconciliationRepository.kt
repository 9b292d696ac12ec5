package com.dorleren.shared.data.repository

import com.dorleren.shared.domain.model.AccountReconciliation

/**
 * Data access for account reconciliation runs.
 */
interface AccountReconciliationRepository {
    /** Reconciliation history for one account. */
    suspend fun getForAccount(accountId: String): Result<List<AccountReconciliation>>

    /**
     * Reconciles [accountId] against [realBalance], the balance the caller
     * reads and passes in.
     */
    suspend fun reconcile(
        accountId: String,
        realBalance: Double,
        contribution: Double = 0.0
    ): Result<AccountReconciliation>

    /**
     * Same shape as reconcile, but the caller passes a statement balance; contribution is 0.0 when
     * omitted.
     */
    suspend fun reconcileLines(
        accountId: String,
        statementBalance: Double,
        contribution: Double = 0.0
    ): Result<AccountReconciliation>
}
