package com.dorleren.shared.domain.usecase.auth

import com.dorleren.shared.data.repository.AuthRepository
import com.dorleren.shared.domain.model.SessionSignal
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Emits a signal when an authenticated session ends involuntarily, so the UI
 * can route the user back to the auth screen. Voluntary sign-outs are
 * suppressed.
 *
 * Only fires once per expiry: after any end of session, a new authentication
 * is required before another signal can be emitted.
 */
class ObserveSessionExpiryUseCase(
    private val repository: AuthRepository,
) {
    /**
     * Each collector runs this block separately, with its own flag and its own repository
     * subscription.
     */
    operator fun invoke(): Flow<Unit> = flow {
        // Starts false so that an Ended signal arriving before any Authenticated one emits
        // nothing.
        var wasAuthenticated = false

        repository.sessionSignals().collect { signal ->
            when (signal) {
                is SessionSignal.Authenticated -> wasAuthenticated = true
                is SessionSignal.Ended -> {
                    if (wasAuthenticated && !signal.voluntary) emit(Unit)
                    // Reset on every end, voluntary or not, so repeated Ended signals emit at most
                    // once.
                    wasAuthenticated = false
                }
                else -> Unit
            }
        }
    }
}
