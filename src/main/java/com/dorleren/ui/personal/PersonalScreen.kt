/*
 * Hosts the three personal tabs and routes the top bar's add action into them. The chosen tab
 * survives recreation. The add counter does not survive it. Each branch receives the counter and
 * an isActive flag.
 */
package com.dorleren.ui.personal

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.dorleren.ui.LocalTopBarActions

/**
 * Labels in tab order: indexes 0 and 1 pick the first two branches of the when below, and any
 * other index falls to the accounts tab.
 */
private val tabs = listOf("Enveloppes", "Transactions", "Comptes")

/**
 * The personal section: the budget board, the month's transactions and the accounts. The top
 * bar's add action for [currentRoute] bumps one counter that every tab receives; only the tab
 * shown opens its add form.
 */
@Composable
fun PersonalScreen(
    currentRoute: String,
    onAccountRegister: (String) -> Unit,
    onEditPersonalTransaction: (String) -> Unit,
    onEditCategory: (String) -> Unit,
) {
    // rememberSaveable keeps the selected tab across activity recreation; it starts on the budget
    // board.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Plain remember: the count starts again at 0 whenever the screen re-enters composition.
    var addRequest by remember { mutableIntStateOf(0) }
    val topBarActions = LocalTopBarActions.current
    // Keyed on both the map and the route, so a new route registers its own action, and onDispose
    // removes the entry so that no action stays under an old route.
    DisposableEffect(topBarActions, currentRoute) {
        topBarActions[currentRoute] = { addRequest++ }
        onDispose { topBarActions.remove(currentRoute) }
    }
    Column(Modifier.fillMaxSize()) {
        TabRow(selectedTabIndex = tab) {
            tabs.forEachIndexed { i, label -> Tab(selected = tab == i, onClick = { tab = i }, text = { Text(label) }) }
        }
        // Only the selected tab is composed; the others leave composition when the user switches
        // away.
        when (tab) {
            0 -> AllocationsScreen(onEditCategory = onEditCategory, addRequest = addRequest, isActive = tab == 0)
            1 -> PersonalTransactionsScreen(onEditTransaction = onEditPersonalTransaction, addRequest = addRequest, isActive = tab == 1)
            else -> PersonalAccountsScreen(onOpenRegister = onAccountRegister, addRequest = addRequest, isActive = tab == 2)
        }
    }
}
