package com.dorleren.ui

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.dorleren.ui.auth.AuthViewModel
import com.dorleren.ui.auth.LoginScreen
import com.dorleren.ui.di.AppGraph
import kotlinx.coroutines.CoroutineScope

/**
 * Sign-in; on success the session gets the user and the route follows the households, as after
 * sign-up. The only way to the sign-up form.
 */
@Composable
internal fun LoginDestination(scope: CoroutineScope, navController: NavHostController) {
    val model: AuthViewModel = viewModel {
        AuthViewModel(signInUseCase = AppGraph.signIn, signUpUseCase = AppGraph.signUp)
    }
    LoginScreen(
        viewModel = model,
        onSignedIn = { user -> handleSignedUp(scope, navController, user, from = "login") },
        onSignUp = { navController.navigate("signup") },
    )
}
