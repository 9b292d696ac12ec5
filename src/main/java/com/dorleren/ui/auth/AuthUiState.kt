package com.dorleren.ui.auth

import com.dorleren.shared.domain.model.User

/**
 * A non-null user is only set after sign-in or sign-up succeeds.
 */
data class AuthUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val user: User? = null,
)
