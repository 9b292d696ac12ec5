/*
 * Binds the transaction edit route to its screen, passing the transaction id from the route
 * arguments and a callback that pops the back stack.
 */
package com.dorleren.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorleren.ui.personal.EditPersonalTransactionScreen

internal class EditPersonalTransactionDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // An absent argument or bundle falls back to an empty string.
        val transactionId = backStackEntry.arguments?.getString("transactionId").orEmpty()
        // Keyed on the controller, so the lambda survives recomposition.
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        EditPersonalTransactionScreen(
            transactionId = transactionId,
            onBack = onBack
        )
    }
}
