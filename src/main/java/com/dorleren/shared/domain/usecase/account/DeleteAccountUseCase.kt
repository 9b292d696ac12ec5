/*
 * Forwards an account id to the repository's delete and returns its Result as is, with no checks.
 */
package com.dorleren.shared.domain.usecase.account

import com.dorleren.shared.data.repository.BankAccountRepository

class DeleteAccountUseCase(
    private val repository: BankAccountRepository
) {
    suspend operator fun invoke(id: String): Result<Unit> =
        repository.delete(id)
}
