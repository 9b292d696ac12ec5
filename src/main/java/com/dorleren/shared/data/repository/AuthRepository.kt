package com.dorleren.shared.data.repository

import com.dorleren.shared.domain.model.PayFrequency
import com.dorleren.shared.domain.model.SessionSignal
import com.dorleren.shared.domain.model.User
import kotlinx.coroutines.flow.Flow

interface AuthRepository {
    /**
     * displayName may be null; email and password may not.
     */
    suspend fun signUp(email: String, password: String, displayName: String?): Result<User>
    suspend fun signIn(email: String, password: String): Result<User>
    suspend fun signOut(): Result<Unit>
    /**
     * Returns a bare nullable User, not a Result, so null carries no failure detail.
     */
    suspend fun currentUser(): User?
    suspend fun updatePayFrequency(freq: PayFrequency): Result<Unit>

    /**
     * Session signals; see [SessionSignal].
     */
    fun sessionSignals(): Flow<SessionSignal>

    /**
     * Refreshes the session only when the access token is close to
     * expiring.
     */
    suspend fun refreshIfExpiringSoon()
}
