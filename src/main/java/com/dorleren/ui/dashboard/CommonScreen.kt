/*
 * Hosts the common section as three tabs above one column. The selected index decides which pane
 * is composed, and only that pane is in composition.
 */
package com.dorleren.ui.dashboard

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.dorleren.ui.categories.CommonCategoriesPane
import com.dorleren.ui.projects.ProjectsPane

/**
 * The order must match the when below: index 0 is transactions, 1 is categories, and any other
 * index is projects.
 */
private val TABS = listOf("Transactions", "Catégories", "Projets")

/** The common section: balances and common transactions, common categories, projects. */
@Composable
fun CommonScreen(
    currentRoute: String,
    onEditCategory: (String) -> Unit,
    onEditProject: (String) -> Unit,
    onEditPersonalTransaction: (String) -> Unit,
) {
    // Saved per route, so the chosen tab is still selected on return from an editor.
    var tab by rememberSaveable(currentRoute) { mutableIntStateOf(0) }
    Column(Modifier.fillMaxSize()) {
        TabRow(selectedTabIndex = tab) {
            TABS.forEachIndexed { i, label -> Tab(selected = tab == i, onClick = { tab = i }, text = { Text(label) }) }
        }
        when (tab) {
            // The personal-transaction callback is what opens a common transaction here.
            0 -> CommonTransactionsPane(onEditTransaction = onEditPersonalTransaction)
            1 -> CommonCategoriesPane(onEditCategory)
            else -> ProjectsPane(onEditProject)
        }
    }
}
