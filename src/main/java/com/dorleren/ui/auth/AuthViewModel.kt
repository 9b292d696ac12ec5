/*
 * Runs sign-in and sign-up through their use cases and exposes the outcome as a StateFlow of
 * AuthUiState. submit marks loading and clears the error, launches the call in viewModelScope, and
 * on completion stores either the user or a message.
 */
package com.dorleren.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorleren.shared.domain.model.User
import com.dorleren.shared.domain.usecase.auth.SignInUseCase
import com.dorleren.shared.domain.usecase.auth.SignUpUseCase
import com.dorleren.shared.util.errorMessage
import io.github.jan.supabase.auth.exception.AuthRestException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AuthViewModel(
    private val signInUseCase: SignInUseCase,
    private val signUpUseCase: SignUpUseCase,
) : ViewModel() {

    private val _state = MutableStateFlow(AuthUiState())
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    fun signIn(email: String, password: String) = submit { signInUseCase(email, password) }

    /**
     * Mirrors OnboardingViewModel.create: a blank name stops here with an error.
     */
    fun signUp(email: String, password: String, displayName: String) {
        if (displayName.isBlank()) {
            // Only error changes here; loading and any user already set stay as they are.
            _state.update { it.copy(error = "Nom requis") }
            return
        }
        submit { signUpUseCase(email, password, displayName) }
    }

    private fun submit(call: suspend () -> Result<User>) {
        // Clearing error at the start hides the previous message while the new attempt runs.
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            // The auth server's own text (for example a wrong password) is shown as it is.
            call()
                .onSuccess { u -> _state.update { it.copy(isLoading = false, user = u) } }
                .onFailure { e ->
                    val message = (e as? AuthRestException)?.message ?: e.errorMessage()
                    // An AuthRestException keeps its own message; any other failure, or one whose
                    // message is null, goes through errorMessage().
                    _state.update { it.copy(isLoading = false, error = message) }
                }
        }
    }
}
