/*
 * Binds the category edit route to its screen, passing the category id from the route arguments
 * and a back callback.
 */
package com.dorleren.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorleren.ui.personal.EditPersonalCategoryScreen

internal class EditPersonalCategoryDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A missing argument or bundle yields an empty string, never null.
        val categoryId = backStackEntry.arguments?.getString("categoryId").orEmpty()
        // Remembered per controller, so recomposition keeps the same lambda.
        val onBack: () -> Unit = remember(navController) {{ navController.popBackStack() }}
        EditPersonalCategoryScreen(
            categoryId = categoryId,
            onBack = onBack
        )
    }
}
