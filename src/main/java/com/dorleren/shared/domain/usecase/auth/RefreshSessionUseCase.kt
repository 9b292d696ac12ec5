package com.dorleren.shared.domain.usecase.auth

import com.dorleren.shared.data.repository.AuthRepository

/**
 * Proactively refreshes the session if it is expiring soon.
 */
class RefreshSessionUseCase(
    private val repository: AuthRepository,
) {
    suspend operator fun invoke() {
        // Whether a refresh happens at all is decided by the repository.
        repository.refreshIfExpiringSoon()
    }
}
