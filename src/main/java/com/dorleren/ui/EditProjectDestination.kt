package com.dorleren.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorleren.ui.projects.EditProjectScreen

/** Edits a project; pops the back stack when done. A missing id becomes "". */
@Composable
internal fun EditProjectDestination(backStackEntry: NavBackStackEntry, navController: NavHostController) {
    // The key must match the route's argument name; a null bundle also yields "".
    val projectId = backStackEntry.arguments?.getString("projectId").orEmpty()
    // popBackStack removes only this entry, returning to whichever screen pushed it.
    EditProjectScreen(
        projectId = projectId,
        onBack = { navController.popBackStack() },
    )
}
