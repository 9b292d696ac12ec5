/*
 * Rejects a blank name; otherwise returns the repository's create Result for the given name,
 * balance and type unchanged.
 */
package com.dorleren.shared.domain.usecase.account

import com.dorleren.shared.data.repository.BankAccountRepository
import com.dorleren.shared.domain.model.AccountType
import com.dorleren.shared.domain.model.BankAccount

class CreateAccountUseCase(
    private val repository: BankAccountRepository
) {
    suspend operator fun invoke(
        name: String,
        balance: Double,
        type: AccountType = AccountType.CHEQUE
    ): Result<BankAccount> {
        // Whitespace-only names such as "  " also fail here, without reaching the repository.
        if (name.isBlank()) {
            return Result.failure(IllegalArgumentException("Name required"))
        }
        return repository.create(name, balance, type)
    }
}
