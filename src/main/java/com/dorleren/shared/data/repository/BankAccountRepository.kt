/*
 * Declares listing, creating, updating and deleting a user's bank accounts, each call reporting
 * success or failure through a Result rather than by throwing.
 */
package com.dorleren.shared.data.repository

import com.dorleren.shared.domain.model.AccountType
import com.dorleren.shared.domain.model.BankAccount

/**
 * A user's own bank accounts.
 */
interface BankAccountRepository {
    suspend fun getAll(): Result<List<BankAccount>>

    suspend fun create(
        name: String,
        balance: Double,
        type: AccountType = AccountType.CHEQUE
    ): Result<BankAccount>

    /**
     * When omitted, type and fundingCategoryId are passed as CHEQUE and null, not as the account's
     * current values.
     */
    suspend fun update(
        id: String,
        name: String,
        balance: Double,
        type: AccountType = AccountType.CHEQUE,
        fundingCategoryId: String? = null
    ): Result<BankAccount>

    suspend fun delete(id: String): Result<Unit>
}
