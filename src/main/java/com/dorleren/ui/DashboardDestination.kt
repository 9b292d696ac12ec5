/*
 * Wires the shared CommonScreen to navigation for the dashboard: each edit callback turns its id
 * into a Routes path and pushes it.
 */
package com.dorleren.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.dorleren.ui.dashboard.CommonScreen
import com.dorleren.ui.nav.Routes

/** Dashboard; opens the category, project and personal transaction editors. */
@Composable
internal fun DashboardDestination(navController: NavHostController) {
    // The route is a literal string, and every edit opens on top of the dashboard.
    CommonScreen(
        currentRoute = "dashboard",
        onEditCategory = { id -> navController.navigate(Routes.editCategory(id)) },
        onEditProject = { id -> navController.navigate(Routes.editProject(id)) },
        onEditPersonalTransaction = { id -> navController.navigate(Routes.editPersonalTransaction(id)) },
    )
}
