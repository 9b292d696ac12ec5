/*
 * Signs out by delegating to the auth repository and returning its Result unchanged.
 */
package com.dorleren.shared.domain.usecase.auth

import com.dorleren.shared.data.repository.AuthRepository

class SignOutUseCase(
    private val repository: AuthRepository,
) {
    suspend operator fun invoke(): Result<Unit> = repository.signOut()
}
