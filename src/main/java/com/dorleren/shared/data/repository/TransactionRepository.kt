/*
 * Declares reading, adding, editing, clearing and deleting transactions, plus a change Flow that
 * emits only Unit, so a listener must reload through getAll to see what changed. A transaction may
 * name a personal category, a common category or neither, since both ids are nullable.
 */
package com.dorleren.shared.data.repository

import com.dorleren.shared.domain.model.ClearanceStatus
import com.dorleren.shared.domain.model.Transaction
import com.dorleren.shared.domain.model.TransactionType
import kotlinx.coroutines.flow.Flow

interface TransactionRepository {
    suspend fun getAll(): Result<List<Transaction>>
    /**
     * Only add accepts payee ids, defaulting both to null; update has no payee parameters, so
     * payees cannot be changed through this interface after creation.
     */
    suspend fun add(
        accountId: String,
        type: TransactionType,
        amount: Double,
        personalCategoryId: String?,
        commonCategoryId: String?,
        date: Long,
        description: String?,
        personalPayeeId: String? = null,
        commonPayeeId: String? = null
    ): Result<Transaction>

    /**
     * Edits an existing transaction in place.
     */
    suspend fun update(
        id: String,
        accountId: String,
        type: TransactionType,
        amount: Double,
        personalCategoryId: String?,
        commonCategoryId: String?,
        date: Long,
        description: String?
    ): Result<Transaction>

    /**
     * Sets only the clearance status of a transaction.
     */
    suspend fun setClearance(
        txId: String,
        clearance: ClearanceStatus
    ): Result<Transaction>

    suspend fun delete(id: String): Result<Unit>

    /**
     * Emits when transactions change.
     */
    fun observeChanges(): Flow<Unit>
}
