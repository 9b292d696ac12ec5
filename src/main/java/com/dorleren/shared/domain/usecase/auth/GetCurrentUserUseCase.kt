/*
 * Fetches the current user by delegating straight to the auth repository, passing a null result
 * through unchanged.
 */
package com.dorleren.shared.domain.usecase.auth

import com.dorleren.shared.data.repository.AuthRepository
import com.dorleren.shared.domain.model.User

class GetCurrentUserUseCase(
    private val repository: AuthRepository,
) {
    suspend operator fun invoke(): User? = repository.currentUser()
}
