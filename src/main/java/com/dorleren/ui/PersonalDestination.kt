/*
 * Wires PersonalScreen to navigation: each callback takes an id, builds its route through Routes
 * and navigates, pushing the register or editor above this screen.
 */
package com.dorleren.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.dorleren.ui.nav.Routes
import com.dorleren.ui.personal.PersonalScreen

/**
 * Personal screen; opens the account register and the personal transaction and
 * category editors.
 */
@Composable
internal fun PersonalDestination(navController: NavHostController) {
    // Category edits here use the personal category route, not the one the dashboard opens.
    PersonalScreen(
        currentRoute = "personal",
        onAccountRegister = { id -> navController.navigate(Routes.accountRegister(id)) },
        onEditPersonalTransaction = { id -> navController.navigate(Routes.editPersonalTransaction(id)) },
        onEditCategory = { id -> navController.navigate(Routes.editPersonalCategory(id)) },
    )
}
