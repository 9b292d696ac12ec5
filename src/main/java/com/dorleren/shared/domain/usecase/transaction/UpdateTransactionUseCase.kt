/*
 * Replaces a transaction's fields by id after running the shared validateTransaction rules from
 * the add use case, so an edit must meet the same amount and category rules as a new entry.
 */
package com.dorleren.shared.domain.usecase.transaction

import com.dorleren.shared.data.repository.TransactionRepository
import com.dorleren.shared.domain.model.Transaction
import com.dorleren.shared.domain.model.TransactionType

class UpdateTransactionUseCase(private val repository: TransactionRepository) {
    suspend operator fun invoke(
        id: String,
        accountId: String,
        type: TransactionType,
        amount: Double,
        personalCategoryId: String?,
        commonCategoryId: String?,
        date: Long,
        description: String?,
    ): Result<Transaction> {
        val error = validateTransaction(type, amount, personalCategoryId, commonCategoryId)
        // A failed check returns before the repository is touched; id, accountId, date and
        // description are not checked and pass through as given.
        if (error != null) return Result.failure(error)
        return repository.update(
            id = id,
            accountId = accountId,
            type = type,
            amount = amount,
            personalCategoryId = personalCategoryId,
            commonCategoryId = commonCategoryId,
            date = date,
            description = description,
        )
    }
}
