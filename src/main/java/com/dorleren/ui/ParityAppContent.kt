/*
 * Builds the app's root screen, with an optional navigation rail beside a Scaffold whose body is a
 * NavHost holding every route. The flags wide and showBottomBar together decide whether the rail
 * is drawn, and both are also passed to the bottom bar helper. Each Scaffold slot and each route
 * hands its own state to a separate content helper. The route graph lives in a remembered builder,
 * and the NavHost reads its start route from the shared startDestination state.
 */
package com.dorleren.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import kotlinx.coroutines.CoroutineScope

/** Root layout: an optional navigation rail beside a Scaffold with top bar, bottom bar, snackbar and [NavHost] body. */
@Composable
internal fun ParityAppContent(
    wide: Boolean,
    showBottomBar: Boolean,
    barColor: Color,
    barOnColor: Color,
    destinations: List<NavDest>,
    currentRoute: String?,
    navController: NavHostController,
    title: String?,
    canGoBack: Boolean,
    topBarActions: SnapshotStateMap<String, () -> Unit>,
    snackbarHostState: SnackbarHostState,
    scope: CoroutineScope,
    startDestination: MutableState<String>,
) {
    // The rail comes before the Scaffold in this Row, so it sits at the start edge and the
    // Scaffold follows it.
    Row(
        Modifier
            .fillMaxSize(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The rail replaces the bottom bar on wide layouts
        if (wide && showBottomBar) {
            // The rail needs both flags: if wide is true and showBottomBar is false, no rail is
            // drawn at all.
            NavigationRail(
                containerColor = barColor,
            ) { navigationRailContent(barOnColor, destinations, currentRoute, navController) }
        }
        // Each slot gets only the state its helper reads; the top bar also gets topBarActions, a
        // map of named actions that is shared as state.
        Scaffold(
            topBar = { topBarContent(barColor, barOnColor, title, canGoBack, navController, topBarActions, currentRoute) },
            bottomBar = { bottomBarContent(wide, showBottomBar, barColor, barOnColor, destinations, currentRoute, navController) },
            snackbarHost = { snackbarHostContent(snackbarHostState) },
        ) { pad ->
            val navBuilder: NavGraphBuilder.() -> Unit = remember(scope, navController) {
                {
                    // The builder is remembered against scope and navController, so the graph is
                    // rebuilt only when one of them changes; only login, signup and onboarding
                    // receive the scope.
                    composable("login") { loginContent(scope, navController) }
                    composable("signup") { signupContent(scope, navController) }
                    composable("onboarding") { onboardingContent(scope, navController) }
                    composable("dashboard") { dashboardContent(navController) }
                    // A route with a braced placeholder passes its back stack entry to the helper,
                    // so navigating to "edit_category/42" reaches this destination with categoryId
                    // read from that entry.
                    composable("edit_category/{categoryId}") { editCategoryContent(it, navController) }
                    composable("edit_project/{projectId}") { editProjectContent(it, navController) }
                    composable("household") { householdContent(navController) }
                    composable("personal") { personalContent(navController) }
                    composable("edit_account/{accountId}") { editAccountContent(it, navController) }
                    composable("account_register/{accountId}") { accountRegisterContent(it, navController) }
                    composable("edit_personal_category/{categoryId}") { editPersonalCategoryContent(it, navController) }
                    composable("edit_personal_transaction/{transactionId}") { editPersonalTransactionContent(it, navController) }
                }
            }
            // The Scaffold padding is both applied and consumed, so screens inside do not add the
            // same bar insets a second time.
            NavHost(
                navController = navController,
                startDestination = startDestination.value,
                modifier = Modifier.padding(pad).consumeWindowInsets(pad),
                builder = navBuilder,
            )
        }
    }
}
