/*
 * Builds the budget's navigation shell. BudgetNavRoot picks a start route from the session, reads
 * the current route from the back stack and derives from it the title, bar color, back arrow and
 * bottom-bar visibility, then hands all of it to ParityAppContent. The three section destinations
 * feed both the bottom bar on compact width and the rail otherwise, and both switch section
 * through navigateToSection. Screens publish an add action by putting a lambda under their route
 * in the map provided through LocalTopBarActions; topBarContent shows an add button only when the
 * current route has one.
 */
package com.dorleren.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.dorleren.ui.common.ReloadOnResume
import com.dorleren.ui.di.AppGraph
import com.dorleren.ui.nav.Routes
import com.dorleren.ui.platform.ProvideWidthClass
import com.dorleren.ui.platform.WidthClass
import com.dorleren.ui.platform.rememberWidthClass
import com.dorleren.ui.theme.SectionCommun
import com.dorleren.ui.theme.SectionMaisonnee
import com.dorleren.ui.theme.SectionPerso
import kotlinx.coroutines.launch

/** A top-level section of the budget, shown in the bottom bar or the rail. */
internal data class NavDest(val route: String, val label: String, val icon: ImageVector)

/**
 * List order is the bar order, and only these routes count as top-level: bottom bar shown, no back
 * arrow.
 */
private val budgetDestinations = listOf(
    NavDest(Routes.DASHBOARD, "Commun", Icons.Filled.Home),
    NavDest(Routes.PERSONAL, "Perso", Icons.Filled.Person),
    NavDest(Routes.HOUSEHOLD, "Maisonnée", Icons.Filled.Face),
)

/** The top bar's add action of each route; a screen puts its own under its route. */
internal val LocalTopBarActions = staticCompositionLocalOf { mutableStateMapOf<String, () -> Unit>() }

/**
 * The budget's navigation root. It starts where the session says (no user: login; no household:
 * onboarding; a one-member household: personal; else dashboard) and derives the bars from the
 * current route.
 */
@Composable
fun BudgetNavRoot() {
    ProvideWidthClass {
        val navController = rememberNavController()
        val scope = rememberCoroutineScope()
        val snackbarHostState = remember { SnackbarHostState() }
        // A snapshot map, so the top bar recomposes when a screen adds or removes its action.
        val topBarActions = remember { mutableStateMapOf<String, () -> Unit>() }
        // Remembered, so sessionStartRoute runs on first composition only; later session changes
        // reach the screen through navigation, not through this value.
        val startDestination = remember { mutableStateOf(sessionStartRoute()) }
        // Null while the back stack is empty; a null route gives no bottom bar, the primary color
        // and no title.
        val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route
        val showBottomBar = budgetDestinations.any { it.route == currentRoute }
        // Each resume refreshes the session in the screen's scope.
        ReloadOnResume { scope.launch { AppGraph.refreshSession() } }
        // Keyed on Unit, so one collector runs for as long as this root stays composed.
        LaunchedEffect(Unit) {
            // A session that ends on its own (not a sign-out) sends the user back to login.
            AppGraph.observeSessionExpiry().collect {
                AppGraph.session.clear()
                // popUpTo(0) inclusive empties the whole back stack, so Back cannot return to a
                // signed-in screen.
                navController.navigate(Routes.LOGIN) { popUpTo(0) { inclusive = true } }
                // showSnackbar suspends until the snackbar goes away, so the next expiry is
                // handled only after that.
                snackbarHostState.showSnackbar("Session expirée. Reconnecte-toi.")
            }
        }
        CompositionLocalProvider(LocalTopBarActions provides topBarActions) {
            // The back arrow shows only off the section routes and only when an entry lies beneath
            // the current one.
            ParityAppContent(
                wide = rememberWidthClass() != WidthClass.COMPACT,
                showBottomBar = showBottomBar,
                barColor = sectionColor(currentRoute),
                barOnColor = Color.White,
                destinations = budgetDestinations,
                currentRoute = currentRoute,
                navController = navController,
                title = routeTitle(currentRoute),
                canGoBack = !showBottomBar && navController.previousBackStackEntry != null,
                topBarActions = topBarActions,
                snackbarHostState = snackbarHostState,
                scope = scope,
                startDestination = startDestination,
            )
        }
    }
}

/**
 * Reads the session at call time; for example, a user with a two-member household starts on
 * DASHBOARD, one with a one-member household on PERSONAL.
 */
private fun sessionStartRoute(): String {
    val household = AppGraph.session.activeHousehold.value
    return when {
        AppGraph.session.currentUser.value == null -> Routes.LOGIN
        household == null -> Routes.ONBOARDING
        household.members.size == 1 -> Routes.PERSONAL
        else -> Routes.DASHBOARD
    }
}

@Composable
private fun sectionColor(route: String?): Color = when (route) {
    // Edit screens take the color of the section they belong to: categories and projects are
    // shared, accounts and personal items are personal.
    Routes.DASHBOARD, Routes.EDIT_CATEGORY, Routes.EDIT_PROJECT -> SectionCommun
    Routes.PERSONAL, Routes.EDIT_ACCOUNT, Routes.ACCOUNT_REGISTER, Routes.EDIT_PERSONAL_CATEGORY,
    Routes.EDIT_PERSONAL_TRANSACTION -> SectionPerso
    Routes.HOUSEHOLD -> SectionMaisonnee
    else -> MaterialTheme.colorScheme.primary
}

/** No title, and so no top bar, on sign-in, sign-up and onboarding. */
private fun routeTitle(route: String?): String? = when (route) {
    // Any route not listed, such as login, gets null and so no top bar.
    Routes.DASHBOARD -> "Commun"
    Routes.PERSONAL -> "Perso"
    Routes.HOUSEHOLD -> "Maisonnée"
    Routes.EDIT_CATEGORY, Routes.EDIT_PERSONAL_CATEGORY -> "Catégorie"
    Routes.EDIT_PROJECT -> "Projet"
    Routes.EDIT_ACCOUNT -> "Compte"
    Routes.ACCOUNT_REGISTER -> "Registre"
    Routes.EDIT_PERSONAL_TRANSACTION -> "Transaction"
    else -> null
}

/** Switches section, keeping one entry per section and each section's own back stack. */
private fun navigateToSection(navController: NavHostController, route: String) =
    navController.navigate(route) {
        // Popping to the start destination with saveState keeps the back stack from growing across
        // switches and saves the left section's stack, which restoreState brings back on return.
        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
        // Tapping the section already shown does not push a second copy of it.
        launchSingleTop = true
        restoreState = true
    }

/**
 * The rail counterpart of the bottom bar, with the same items and the same section switch.
 */
@Composable
internal fun ColumnScope.navigationRailContent(barOnColor: Color, destinations: List<NavDest>, currentRoute: String?, navController: NavHostController) {
    destinations.forEach { dest ->
        NavigationRailItem(
            selected = currentRoute == dest.route,
            onClick = { navigateToSection(navController, dest.route) },
            icon = { Icon(dest.icon, contentDescription = null) },
            label = { Text(dest.label) },
            colors = NavigationRailItemDefaults.colors(unselectedIconColor = barOnColor, unselectedTextColor = barOnColor, selectedTextColor = barOnColor),
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun topBarContent(
    barColor: Color,
    barOnColor: Color,
    title: String?,
    canGoBack: Boolean,
    navController: NavHostController,
    topBarActions: SnapshotStateMap<String, () -> Unit>,
    currentRoute: String?,
) {
    // Returning here draws no top bar at all, not an empty one.
    if (title == null) return
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            if (canGoBack) IconButton(onClick = { navController.popBackStack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
            }
        },
        actions = {
            topBarActions[currentRoute]?.let { IconButton(onClick = it) { Icon(Icons.Filled.Add, contentDescription = "Ajouter") } }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = barColor,
            titleContentColor = barOnColor,
            navigationIconContentColor = barOnColor,
            actionIconContentColor = barOnColor,
        ),
    )
}

@Composable
internal fun bottomBarContent(
    wide: Boolean,
    showBottomBar: Boolean,
    barColor: Color,
    barOnColor: Color,
    destinations: List<NavDest>,
    currentRoute: String?,
    navController: NavHostController,
) {
    // Wide layouts show the rail instead, and off the section routes there is no bar at all.
    if (wide || !showBottomBar) return
    NavigationBar(containerColor = barColor) {
        destinations.forEach { dest ->
            NavigationBarItem(
                selected = currentRoute == dest.route,
                onClick = { navigateToSection(navController, dest.route) },
                icon = { Icon(dest.icon, contentDescription = null) },
                label = { Text(dest.label) },
                colors = NavigationBarItemDefaults.colors(unselectedIconColor = barOnColor, unselectedTextColor = barOnColor, selectedTextColor = barOnColor),
            )
        }
    }
}

@Composable
internal fun snackbarHostContent(snackbarHostState: SnackbarHostState) = SnackbarHost(snackbarHostState)
