/*
 * Gates the app on a restored session, then hosts the signed-in tabs. ParityApp runs
 * restoreSession once and shows a spinner until it returns. After that, the session's user and
 * household flows choose between BudgetNavRoot and Onglets. Onglets keeps one tab index that
 * drives the title, the bottom bar and the flow drawn in the body. For each new user it clears the
 * companion cache, asks for the notification permission if it is missing and reschedules
 * reminders, and it checks once for an update shown as a banner above every tab.
 */
package com.dorleren.android

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBox
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.pm.PackageInfoCompat
import com.dorleren.shared.CompanionCache
import com.dorleren.ui.BudgetNavRoot
import com.dorleren.ui.di.AppGraph
import com.dorleren.ui.theme.ParityTheme

/**
 * The tab index is the position in this list. The when(tab) branches, the top-bar actions on tabs
 * 0 and 4, and the onGoTo callbacks (4, 2, 3) all assume this order, so reordering or inserting an
 * entry means updating them together.
 */
private val onglets = listOf(
    Onglet("Aujourd'hui", Icons.Filled.Home),
    Onglet("Tâches", Icons.Filled.CheckCircle),
    Onglet("Suivi", Icons.Filled.Favorite),
    Onglet("Agenda", Icons.Filled.DateRange),
    Onglet("Argent", Icons.Filled.ShoppingCart),
    Onglet("Budget", Icons.Filled.AccountBox),
)

/**
 * The app's root: the stored session decides between the budget's own sign-in and onboarding
 * routes and the tabs of a user who has a household.
 */
@Composable
fun ParityApp() {
    ParityTheme {
        val user by AppGraph.session.currentUser.collectAsState()
        val household by AppGraph.session.activeHousehold.collectAsState()
        // Stays false until restoreSession returns, so the gate shows Loading even if the session
        // flows already hold a user.
        var restored by remember { mutableStateOf(false) }
        LaunchedEffect(Unit) {
            restoreSession()
            restored = true
        }
        // A user without a household counts as logged out and gets BudgetNavRoot. The `!!` is
        // needed because a delegated property can't be smart-cast after the null check.
        val auth = when {
            !restored -> AuthUi.Loading
            user != null && household != null -> AuthUi.LoggedIn(user!!)
            else -> AuthUi.LoggedOut
        }
        when (auth) {
            AuthUi.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            AuthUi.LoggedOut -> BudgetNavRoot()
            is AuthUi.LoggedIn -> Onglets(auth)
        }
    }
}

/** Puts the stored session's user and first household into the session, which decides the gate. */
private suspend fun restoreSession() {
    // If getCurrentUser throws or returns null, this returns early and leaves the session
    // untouched. ParityApp still sets restored afterwards, so the gate falls to LoggedOut.
    val user = runCatching { AppGraph.getCurrentUser() }.getOrNull() ?: return
    AppGraph.session.setUser(user)
    // Only the first household is set. A failed call or an empty list sets none, which also keeps
    // the gate on LoggedOut.
    AppGraph.getMyHouseholds().getOrNull()?.firstOrNull()?.let(AppGraph.session::setHousehold)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Onglets(auth: AuthUi.LoggedIn) {
    // rememberSaveable keeps the selected tab across configuration changes. organizing and
    // showBalances use plain remember and reset then.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var organizing by remember { mutableStateOf(false) }
    var showBalances by remember { mutableStateOf(false) }
    val context = LocalContext.current
    var update by remember { mutableStateOf<UpdateInfo?>(null) }
    LaunchedEffect(Unit) {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // The long version code is narrowed to Int before it is passed to fetchUpdate. update
        // stays null, which hides the banner, until this returns.
        update = fetchUpdate(PackageInfoCompat.getLongVersionCode(info).toInt())
    }
    // Once signed in: the companion loads of a previous user dropped, the notification permission,
    // then the reminders of the tasks and trackers.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // Keyed on auth.user, so it reruns only when the signed-in user changes. runCatching swallows
    // a reschedule failure, and the permission launcher's empty callback means a refusal changes
    // nothing here.
    LaunchedEffect(auth.user) {
        CompanionCache.invalidateAll()
        if (!TaskNotifier.hasPostPermission(context)) permission.launch(Manifest.permission.POST_NOTIFICATIONS)
        runCatching { TaskNotifier.reschedule(context) }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(onglets[tab].label) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                    titleContentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                    actionIconContentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                ),
                actions = {
                    if (tab == 0) IconButton(onClick = { organizing = !organizing }) {
                        // organizing is passed to AujourdhuiFlow. The icon shows Check while
                        // organizing is on, as the way to leave that mode.
                        Icon(if (organizing) Icons.Filled.Check else Icons.Filled.Edit, contentDescription = "Organiser l'accueil")
                    }
                    if (tab == 4) IconButton(onClick = { showBalances = !showBalances }) {
                        // Same toggle for tab 4: showBalances goes to ArgentFlow and keeps its
                        // value when the user switches away from the tab.
                        Icon(if (showBalances) Icons.Filled.Check else Icons.Filled.Settings, contentDescription = "Comptes visibles")
                    }
                },
            )
        },
        bottomBar = {
            NavigationBar {
                // Each entry's index becomes the tab value, which both the selected flag and the
                // body's when read.
                onglets.forEachIndexed { i, o ->
                    NavigationBarItem(
                        selected = tab == i,
                        onClick = { tab = i },
                        icon = { Icon(o.icon, contentDescription = o.label) },
                        label = { Text(o.label) },
                    )
                }
            }
        },
    ) { pad ->
        Column(Modifier.padding(pad).consumeWindowInsets(pad).fillMaxSize()) {
            // Dismissing only clears the local state. The update check runs again if Onglets
            // re-enters composition.
            update?.let { UpdateBanner(it, onDismiss = { update = null }) }
            // There is no else branch, so a tab value outside 0..5 draws an empty body.
            when (tab) {
                // The home flow's links switch tabs by index: 4 is Argent, 2 is Suivi and 3 is
                // Agenda.
                0 -> AujourdhuiFlow(organizing, onGoToArgent = { tab = 4 }, onGoToSuivi = { tab = 2 }, onOpenAgenda = { tab = 3 })
                1 -> TachesFlow()
                2 -> SuiviFlow()
                3 -> AgendaFlow()
                4 -> ArgentFlow(showBalances)
                // The Budget tab reuses the same root as the logged-out gate.
                5 -> BudgetNavRoot()
            }
        }
    }
}
