/*
 * Stores the chosen household in the session, then leaves onboarding for a home route.
 */
package com.dorleren.ui

import androidx.navigation.NavHostController
import com.dorleren.ui.di.AppGraph

internal suspend fun navigateAfterHouseholdSelection(
    navController: NavHostController,
    householdId: String,
) {
    val households = AppGraph.getMyHouseholds().getOrDefault(emptyList())
    // An unmatched id falls back to the first household; an empty list leaves the session
    // untouched.
    val selected = households.firstOrNull { it.id == householdId } ?: households.firstOrNull()
    if (selected != null) {
        AppGraph.session.setHousehold(selected)
    }
    // One member routes to "personal"; more members, or a null selection, route to "dashboard".
    val route = if (selected?.members?.size == 1) "personal" else "dashboard"
    navController.navigate(route) {
        popUpTo("onboarding") { inclusive = true }
    }
}
