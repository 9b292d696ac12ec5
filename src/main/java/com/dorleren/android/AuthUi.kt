package com.dorleren.android

import com.dorleren.shared.domain.model.User

/**
 * Sealed, so an exhaustive when must handle all three states.
 */
sealed interface AuthUi {
    /** Etat d'authentification en cours de chargement. */
    data object Loading : AuthUi
    data object LoggedOut : AuthUi
    data class LoggedIn(val user: User) : AuthUi
}
