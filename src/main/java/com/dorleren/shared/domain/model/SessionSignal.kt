package com.dorleren.shared.domain.model

/**
 * The state of the current session.
 */
sealed interface SessionSignal {
    /** Session state is still being resolved. */
    data object Initializing : SessionSignal

    /** Confirmed identity. */
    data object Authenticated : SessionSignal

    /** Confirmed end. [voluntary] tells whether the session was ended on purpose. */
    data class Ended(val voluntary: Boolean) : SessionSignal

    /** The source failed without ending the session. */
    data object TransientFailure : SessionSignal
}
