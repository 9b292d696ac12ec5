/*
 * Builds the sign-up screen and decides where a newly authenticated user lands. The composable
 * creates the auth view model from shared use cases and passes the screen a callback that calls
 * handleSignedUp, which stores the user, loads their households and navigates to onboarding or a
 * home route, clearing the form's route from the back stack.
 */
package com.dorleren.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavHostController
import com.dorleren.shared.domain.model.User
import com.dorleren.ui.auth.AuthViewModel
import com.dorleren.ui.auth.SignupScreen
import com.dorleren.ui.di.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun SignupDestination(
    scope: CoroutineScope,
    navController: NavHostController
) {
    // Remembered so the factory is built only once per composition; the viewModel call reuses an
    // existing instance in the current store.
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
    // Re-created only when the scope or controller changes.
    val onSignedUp: (User) -> Unit = remember(scope, navController) {
        { user -> handleSignedUp(scope, navController, user) }
    }
    SignupScreen(
        viewModel = model,
        onSignedUp = onSignedUp
    )
}

/** Sets the session's user, then routes by household. Sign-in ends here too, with [from] = "login". */
internal fun handleSignedUp(
    scope: CoroutineScope,
    navController: NavHostController,
    user: User,
    from: String = "signup",
) {
    // Set synchronously, before the coroutine starts the household lookup.
    AppGraph.session.setUser(user)
    scope.launch {
        // A failed lookup counts as having no households, so the user is sent to onboarding.
        val households = AppGraph.getMyHouseholds().getOrDefault(emptyList())
        val dest = if (households.isEmpty()) {
            "onboarding"
        } else {
            val first = households.first()
            // Only the first household is stored, even when the user belongs to several.
            AppGraph.session.setHousehold(first)
            // For example, a household with one member leads to "personal", and one with three to
            // "dashboard".
            if (first.members.size == 1) "personal" else "dashboard"
        }
        navController.navigate(dest) {
            // Drops the form's route from the back stack so back never returns to it.
            popUpTo(from) { inclusive = true }
        }
    }
}
