/*
 * Passes the given PayFrequency straight to the auth repository's update and returns its Result
 * unchanged, adding no checks.
 */
package com.dorleren.shared.domain.usecase.auth

import com.dorleren.shared.data.repository.AuthRepository
import com.dorleren.shared.domain.model.PayFrequency

class UpdatePayFrequencyUseCase(
    private val repository: AuthRepository,
) {
    suspend operator fun invoke(freq: PayFrequency): Result<Unit> =
        repository.updatePayFrequency(freq)
}
