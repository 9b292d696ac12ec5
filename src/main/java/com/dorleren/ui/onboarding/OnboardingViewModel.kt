/*
 * Drives onboarding by checking a household name or invite code, running the matching use case in
 * viewModelScope, and publishing progress through one state flow. Each action sets isLoading and
 * clears error before launching. Success stores the returned household's id, and failure stores
 * the message from errorMessage. Blank input only sets an error and never starts work.
 */
package com.dorleren.ui.onboarding

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorleren.shared.domain.usecase.household.CreateHouseholdUseCase
import com.dorleren.shared.domain.usecase.household.JoinHouseholdUseCase
import com.dorleren.shared.util.errorMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class OnboardingViewModel(
    private val createHousehold: CreateHouseholdUseCase,
    private val joinHousehold: JoinHouseholdUseCase,
) : ViewModel() {

    private val _state = MutableStateFlow(OnboardingUiState())
    /**
     * Read-only view for the UI; changes go only through _state inside this class.
     */
    val state: StateFlow<OnboardingUiState> = _state.asStateFlow()

    fun create(name: String) {
        if (name.isBlank()) {
            // The blank-name path leaves isLoading and householdId untouched, so an earlier result
            // stays visible.
            _state.update { it.copy(error = "Nom requis") }
            return
        }
        // Clearing error here removes a message left by an earlier blank input while the request
        // runs.
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            createHousehold(name)
                .onSuccess { h -> _state.update { it.copy(isLoading = false, householdId = h.id) } }
                .onFailure { e -> _state.update { it.copy(isLoading = false, error = e.errorMessage()) } }
        }
    }

    fun join(inviteCode: String) {
        if (inviteCode.isBlank()) {
            _state.update { it.copy(error = "Code requis") }
            return
        }
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            joinHousehold(inviteCode)
                .onSuccess { h -> _state.update { it.copy(isLoading = false, householdId = h.id) } }
                .onFailure { e -> _state.update { it.copy(isLoading = false, error = e.errorMessage()) } }
        }
    }
}
