/*
 * Checks a new transaction's amount and categories with validateTransaction, and only when that
 * returns null hands every field to the repository's add. The update use case calls the same
 * function, so adding and editing share one rule set.
 */
package com.dorleren.shared.domain.usecase.transaction

import com.dorleren.shared.data.repository.TransactionRepository
import com.dorleren.shared.domain.model.Transaction
import com.dorleren.shared.domain.model.TransactionType

class AddTransactionUseCase(private val repository: TransactionRepository) {
    suspend operator fun invoke(
        accountId: String,
        type: TransactionType,
        amount: Double,
        personalCategoryId: String?,
        commonCategoryId: String?,
        date: Long,
        description: String?,
    ): Result<Transaction> {
        val error = validateTransaction(type, amount, personalCategoryId, commonCategoryId)
        // A broken rule comes back as a failed Result, not a thrown exception, and the repository
        // is never called.
        if (error != null) return Result.failure(error)
        return repository.add(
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

// Returns the validation error, or null when the transaction is valid.
fun validateTransaction(
    type: TransactionType,
    amount: Double,
    personalCategoryId: String?,
    commonCategoryId: String?,
): Throwable? {
    // Zero counts as invalid here, so an amount of 0.0 fails as well as any negative value.
    if (amount <= 0.0) return IllegalArgumentException("Amount must be > 0")
    // One id set and the other null counts 1; both set counts 2, which fails for income and for
    // expense.
    val categoryCount = listOfNotNull(personalCategoryId, commonCategoryId).size
    return when (type) {
        TransactionType.INCOME ->
            if (categoryCount != 0) IllegalArgumentException("Income must not have a category") else null
        TransactionType.EXPENSE ->
            if (categoryCount != 1) IllegalArgumentException("Expense needs exactly one category") else null
    }
}
