package com.dorleren.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorleren.ui.personal.EditAccountScreen

/** Edits an account; pops the back stack when done. A missing id becomes "". */
@Composable
internal fun EditAccountDestination(backStackEntry: NavBackStackEntry, navController: NavHostController) {
    // The key must match the route's argument name; a null bundle also yields "".
    val accountId = backStackEntry.arguments?.getString("accountId").orEmpty()
    // popBackStack removes only this entry, returning to whichever screen pushed it.
    EditAccountScreen(
        accountId = accountId,
        onBack = { navController.popBackStack() },
    )
}
