/*
 * Binds each route of ParityAppContent to its destination composable, one function per route. The
 * sign-in, sign-up and onboarding contents take the coroutine scope their destinations use after
 * authentication; the edit contents also receive the back-stack entry. The last three are
 * extensions on AnimatedContentScope because their destination is built from the nav controller
 * and then invoked with that scope and the entry.
 */
package com.dorleren.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

// The contents of ParityAppContent's routes, one destination each.

@Composable
internal fun loginContent(scope: CoroutineScope, navController: NavHostController) = LoginDestination(scope, navController)

@Composable
internal fun signupContent(scope: CoroutineScope, navController: NavHostController) = SignupDestination(scope, navController)

@Composable
internal fun onboardingContent(scope: CoroutineScope, navController: NavHostController) = OnboardingDestination(scope, navController)

@Composable
internal fun dashboardContent(navController: NavHostController) = DashboardDestination(navController)

@Composable
internal fun editCategoryContent(entry: NavBackStackEntry, navController: NavHostController) = EditCategoryDestination(entry, navController)

@Composable
internal fun editProjectContent(entry: NavBackStackEntry, navController: NavHostController) = EditProjectDestination(entry, navController)

@Composable
internal fun householdContent(navController: NavHostController) = HouseholdDestination(navController)

@Composable
internal fun personalContent(navController: NavHostController) = PersonalDestination(navController)

@Composable
internal fun editAccountContent(entry: NavBackStackEntry, navController: NavHostController) = EditAccountDestination(entry, navController)

/**
 * The value AccountRegisterDestination builds is called like a function with the animated scope
 * and the entry.
 */
@Composable
internal fun AnimatedContentScope.accountRegisterContent(entry: NavBackStackEntry, navController: NavHostController) =
    AccountRegisterDestination(navController)(this, entry)

@Composable
internal fun AnimatedContentScope.editPersonalCategoryContent(entry: NavBackStackEntry, navController: NavHostController) =
    EditPersonalCategoryDestination(navController)(this, entry)

@Composable
internal fun AnimatedContentScope.editPersonalTransactionContent(entry: NavBackStackEntry, navController: NavHostController) =
    EditPersonalTransactionDestination(navController)(this, entry)
