/*
 * Binds the account register route to its screen by reading the account id from the back-stack
 * entry and giving the screen three navigation callbacks built on the held controller.
 */
package com.dorleren.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorleren.ui.nav.Routes
import com.dorleren.ui.personal.AccountRegisterScreen

internal class AccountRegisterDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // If the argument or the whole bundle is missing, the id becomes an empty string rather
        // than null, so the screen always receives a non-null id.
        val accountId = backStackEntry.arguments?.getString("accountId").orEmpty()
        // Each callback is remembered per controller, so recomposition hands the screen the same
        // lambda instances until the controller changes.
        val onEditTransaction: (String) -> Unit = remember(navController) {
            { transactionId ->
                navController.navigate(Routes.editPersonalTransaction(transactionId))
            }
        }
        val onEditAccount: (String) -> Unit = remember(navController) {
            { id -> navController.navigate(Routes.editAccount(id)) }
        }
        val onBack: () -> Unit = remember(navController) {{ navController.popBackStack() }}
        AccountRegisterScreen(
            accountId = accountId,
            onEditTransaction = onEditTransaction,
            onEditAccount = onEditAccount,
            onBack = onBack
        )
    }
}
