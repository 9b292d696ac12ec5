/*
 * Signs in by passing email and password unvalidated to the auth repository and returning its
 * Result unchanged.
 */
package com.dorleren.shared.domain.usecase.auth

import com.dorleren.shared.data.repository.AuthRepository
import com.dorleren.shared.domain.model.User

class SignInUseCase(
    private val repository: AuthRepository,
) {
    suspend operator fun invoke(email: String, password: String): Result<User> =
        repository.signIn(email, password)
}
