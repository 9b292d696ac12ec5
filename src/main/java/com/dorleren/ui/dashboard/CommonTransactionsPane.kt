/*
 * Builds a DashboardViewModel from AppGraph dependencies and renders its state as a dashboard
 * pane. The pane shows the month's common envelope, one line per debt between members, any error
 * text, and then a lazy list of transactions. Expense rows open the editor only for their payer
 * and, on long press, store the transaction in pendingDelete, which shows a confirmation dialog;
 * confirming calls viewModel.delete and clears pendingDelete. ReloadOnResume triggers
 * viewModel.refresh, and a loading overlay covers everything while state.isLoading is true.
 */
package com.dorleren.ui.dashboard

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.dorleren.shared.domain.model.Transaction
import com.dorleren.shared.domain.model.TransactionType
import com.dorleren.ui.common.ConfirmDeleteDialog
import com.dorleren.ui.common.LoadingOverlay
import com.dorleren.ui.common.ReloadOnResume
import com.dorleren.ui.common.collectAsStateValue
import com.dorleren.ui.common.format2
import com.dorleren.ui.di.AppGraph

import kotlinx.coroutines.launch

/**
 * Used both for a negative envelope remainder and for the error message.
 */
private val RED = Color(0xFFB00020)

/**
 * Dashboard pane showing who owes what to whom, followed by the list of
 * transactions. A long press on a transaction asks for confirmation before
 * deleting it.
 */
@Composable
fun CommonTransactionsPane(
    onEditTransaction: (String) -> Unit,
    enabled: Boolean = true,
) {
    // The factory lambda runs only when no DashboardViewModel exists yet for this owner; later
    // recompositions reuse that instance.
    val viewModel = viewModel<DashboardViewModel> {
        DashboardViewModel(
            getTransactions = AppGraph.getTransactions,
            deleteTransaction = AppGraph.deleteTransaction,
            observeTransactions = AppGraph.observeTransactions,
            calculateBalances = AppGraph.calculateBalances,
            getSplits = AppGraph.categoryRepositoryRef::getSplits,
            getCommonEnvelope = AppGraph.getCommonEnvelope,
            session = AppGraph.session,
        )
    }
    // Each new state value emitted by the view model recomposes the pane.
    val state by viewModel.state.collectAsStateValue()
    // Null when no user is signed in; in that case the edit check below lets any expense be
    // edited.
    val currentUserId = AppGraph.session.currentUser.value?.id
    // Falls back to the raw user id when the member is unknown.
    val nameOf = remember(state) { { id: String -> state.members.firstOrNull { it.userId == id }?.displayName ?: id } }
    // Non-null while a deletion awaits confirmation; it drives whether the dialog is shown.
    var pendingDelete by remember { mutableStateOf<Transaction?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    ReloadOnResume { viewModel.refresh() }

    Box(Modifier.fillMaxSize()) {
        Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { innerPadding ->
            Column(Modifier.fillMaxSize().padding(innerPadding).padding(16.dp)) {
                // The month's common envelope: the user's share of common spending against the
                // amount allocated to the common budget.
                state.envelope?.let { e ->
                    Text(
                        "Budget commun du mois : ${e.spent.format2()} $ sur ${e.allocated.format2()} $, reste ${e.remaining.format2()} $",
                        color = if (e.remaining < 0) RED else Color.Unspecified,
                        modifier = Modifier.padding(bottom = 8.dp),
                    )
                }
                // An empty balance list is treated as everything being settled.
                if (state.balances.isEmpty()) {
                    Text("Tout est réglé 🎉", style = MaterialTheme.typography.bodyLarge)
                } else {
                    // Each balance prints one line per creditor in its owes map; for example, a
                    // balance for user a owing b an amount prints "a doit <amount> $ à b", with
                    // both ids resolved through nameOf and the amount formatted by format2.
                    state.balances.forEach { balance ->
                        balance.owes.forEach { (to, amount) ->
                            Text(
                                "${nameOf(balance.userId)} doit ${amount.format2()} $ à ${nameOf(to)}",
                                style = MaterialTheme.typography.titleMedium,
                            )
                        }
                    }
                }
                state.error?.let { Text(it, color = RED, modifier = Modifier.padding(top = 4.dp)) }

                HorizontalDivider(Modifier.padding(vertical = 12.dp))
                Text("Transactions", style = MaterialTheme.typography.titleMedium)
                LazyColumn {
                    itemsIndexed(state.transactions) { _, transaction ->
                        val amountColumnWidth = state.amountColumnWidth
                        // Expenses get interactive bubble rows; income rows have no click or
                        // long-press handlers.
                        when (transaction.type) {
                            TransactionType.EXPENSE -> BubbleTransactionRow(
                                transaction = transaction,
                                isMine = transaction.userId == currentUserId,
                                authorName = nameOf(transaction.userId),
                                amountColumnWidth = amountColumnWidth,
                                onClick = {
                                    if (enabled) scope.launch {
                                        // Only the payer may edit, unless there is no current
                                        // user, in which case the edit always proceeds.
                                        if (transaction.userId == currentUserId || currentUserId == null) {
                                            onEditTransaction(transaction.id)
                                        } else {
                                            // showSnackbar suspends until the message is
                                            // dismissed, which is why the click handler launches
                                            // in the composition's coroutine scope.
                                            snackbarHostState.showSnackbar("Seul celui qui a payé peut modifier la dépense.")
                                        }
                                    }
                                },
                                onLongClick = { if (enabled) pendingDelete = transaction },
                            )
                            TransactionType.INCOME -> ReimbursementRow(
                                transaction = transaction,
                                fromName = nameOf(transaction.userId),
                                toName = nameOf(transaction.userId),
                                amountColumnWidth = amountColumnWidth,
                            )
                        }
                    }
                }

                // Copied into a local val so the delegated var can be smart-cast to non-null for
                // the block below.
                val toDelete = pendingDelete
                if (toDelete != null) {
                    // Keyed on the transaction so a different pending item gets a new lambda that
                    // deletes the right id and then closes the dialog.
                    val confirmDelete = remember(viewModel, toDelete) {
                        { viewModel.delete(toDelete.id); pendingDelete = null }
                    }
                    // Dismissing only clears the pending item; nothing is deleted.
                    val dismiss = remember { { pendingDelete = null } }
                    ConfirmDeleteDialog(
                        title = "Supprimer la transaction ?",
                        message = "Cette transaction sera définitivement supprimée.",
                        onConfirm = confirmDelete,
                        onDismiss = dismiss,
                    )
                }
            }
        }
        // Placed after the Scaffold inside the Box so it is drawn on top of the whole pane.
        LoadingOverlay(visible = state.isLoading)
    }
}
