package com.dorleren.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.dorleren.ui.household.HouseholdScreen

/** Household screen; invites are shared through [rememberShareInvite]. */
@Composable
internal fun HouseholdDestination(navController: NavHostController) {
    val shareInvite = rememberShareInvite()
    // After logout, Back cannot reach this household screen or any earlier screen.
    HouseholdScreen(
        onSignedOut = {
            // Drop back to login and clear the whole back stack.
            navController.navigate("login") { popUpTo(0) { inclusive = true } }
        },
        onShareInvite = shareInvite,
    )
}
