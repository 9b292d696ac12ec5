package com.dorleren.ui

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.dorleren.ui.di.AppGraph
import com.dorleren.ui.onboarding.OnboardingScreen
import com.dorleren.ui.onboarding.OnboardingViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Onboarding: create or join a household. Completion is handled on the caller's
 * coroutine scope, so it outlives this destination.
 */
@Composable
internal fun OnboardingDestination(scope: CoroutineScope, navController: NavHostController) {
    // The viewModel factory runs only when no instance exists for this back stack entry, so
    // recomposition reuses the same OnboardingViewModel.
    val onboarding: OnboardingViewModel = viewModel {
        OnboardingViewModel(AppGraph.createHousehold, AppGraph.joinHousehold)
    }
    OnboardingScreen(
        vm = onboarding,
        onOnboarded = { id ->
            // Sets the chosen household as active, then routes by its member count.
            scope.launch { navigateAfterHouseholdSelection(navController, id) }
        },
    )
}
