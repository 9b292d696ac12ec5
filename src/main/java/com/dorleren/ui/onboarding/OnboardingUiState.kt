/*
 * Snapshot of onboarding screen state: progress flag, error text and the resulting household id.
 */
package com.dorleren.ui.onboarding

data class OnboardingUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val householdId: String? = null,
)
