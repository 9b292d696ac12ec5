/*
 * Checks the name, then passes id, name, balance, type and funding category to the repository's
 * update, returning its Result.
 */
package com.dorleren.shared.domain.usecase.account

import com.dorleren.shared.data.repository.BankAccountRepository
import com.dorleren.shared.domain.model.AccountType
import com.dorleren.shared.domain.model.BankAccount

class UpdateAccountUseCase(
    private val repository: BankAccountRepository
) {
    /**
     * If type and fundingCategoryId are omitted, the repository receives CHEQUE and null.
     */
    suspend operator fun invoke(
        id: String,
        name: String,
        balance: Double,
        type: AccountType = AccountType.CHEQUE,
        fundingCategoryId: String? = null
    ): Result<BankAccount> {
        if (name.isBlank()) {
            return Result.failure(IllegalArgumentException("Name required"))
        }
        return repository.update(id, name, balance, type, fundingCategoryId)
    }
}
