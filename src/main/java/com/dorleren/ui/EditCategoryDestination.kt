package com.dorleren.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorleren.ui.categories.EditCategoryScreen

/** Edits a category; pops the back stack when done. A missing id becomes "". */
@Composable
internal fun EditCategoryDestination(backStackEntry: NavBackStackEntry, navController: NavHostController) {
    // The key must match the route's argument name; a null bundle also yields "".
    val categoryId = backStackEntry.arguments?.getString("categoryId").orEmpty()
    // popBackStack removes only this entry, returning to whichever screen pushed it.
    EditCategoryScreen(
        categoryId = categoryId,
        onBack = { navController.popBackStack() },
    )
}
