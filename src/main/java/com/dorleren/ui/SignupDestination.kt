package com.dorleren.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorleren.shared.domain.model.User
import com.dorleren.ui.auth.AuthViewModel
import com.dorleren.ui.auth.SignupScreen
import com.dorleren.ui.di.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SignupDestination(
    private val scope: CoroutineScope,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Built once per composition; viewModel only runs the initializer when no AuthViewModel
        // exists in the store yet.
        val factory = remember {
            viewModelFactory {
                initializer {
                    AuthViewModel(
                        signInUseCase = AppGraph.signIn,
                        signUpUseCase = AppGraph.signUp
                    )
                }
            }
        }
        val model: AuthViewModel = viewModel(factory = factory)
        val onSignedUp: (User) -> Unit = remember(scope, navController) {
            { user -> handleSignedUp(scope, navController, user) }
        }
        SignupScreen(
            viewModel = model,
            onSignedUp = onSignedUp
        )
    }

    private fun handleSignedUp(
        scope: CoroutineScope,
        navController: NavHostController,
        user: User
    ) {
        // Set before launching, so the session holds the user while households load.
        AppGraph.session.user = user
        scope.launch {
            // A failed fetch counts as no households and leads to onboarding.
            val households = AppGraph.getMyHouseholds().getOrDefault(emptyList())
            val dest = if (households.isEmpty()) {
                "onboarding"
            } else {
                val first = households.first()
                AppGraph.session.household = first
                // A one-member household opens "personal"; larger ones open "dashboard".
                if (first.members.size == 1) "personal" else "dashboard"
            }
            navController.navigate(dest) {
                // Drops "signup" from the back stack so back never returns to the form.
                popUpTo("signup") { inclusive = true }
            }
        }
    }
}
