/*
 * Registers an account by passing email, password and display name unvalidated to the auth
 * repository and returning its Result unchanged.
 */
package com.dorleren.shared.domain.usecase.auth

import com.dorleren.shared.data.repository.AuthRepository
import com.dorleren.shared.domain.model.User

class SignUpUseCase(
    private val repository: AuthRepository,
) {
    suspend operator fun invoke(
        email: String,
        password: String,
        displayName: String,
    ): Result<User> = repository.signUp(email, password, displayName)
}
