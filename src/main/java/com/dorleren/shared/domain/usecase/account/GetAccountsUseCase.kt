/*
 * Returns the repository's getAll Result directly; this wrapper adds no filtering, sorting or
 * error handling.
 */
package com.dorleren.shared.domain.usecase.account

import com.dorleren.shared.data.repository.BankAccountRepository
import com.dorleren.shared.domain.model.BankAccount

class GetAccountsUseCase(
    private val repository: BankAccountRepository
) {
    suspend operator fun invoke(): Result<List<BankAccount>> =
        repository.getAll()
}
