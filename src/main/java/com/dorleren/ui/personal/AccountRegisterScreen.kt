/*
 * Shows one account's register and drives its reconciliation. The totals and rows come from
 * AccountRegisterViewModel's state, collected here. Three remembered flags control the overflow
 * menu, the add-transaction sheet and the gap-confirmation dialog. In reconciliation mode, chosen
 * from the menu, the user types the statement balance and ticks rows. The screen then computes the
 * gap between that balance and the cleared balance. "Finaliser" either finishes at once or asks
 * for confirmation first. The add sheet reports back through the model, and each change in
 * addNonce closes it.
 */
package com.dorleren.ui.personal

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.dorleren.shared.domain.model.AccountType
import com.dorleren.shared.domain.model.ClearanceStatus
import com.dorleren.ui.common.accountTypeLabel
import com.dorleren.ui.common.collectAsStateValue
import com.dorleren.ui.common.LoadingOverlay
import com.dorleren.ui.common.format2
import com.dorleren.ui.common.formatIsoDate
import com.dorleren.ui.common.MoneyField
import com.dorleren.ui.common.ReloadOnResume
import com.dorleren.ui.di.AppGraph
import kotlin.math.abs

/**
 * The default model is built by the factory only when the current ViewModelStoreOwner has no
 * AccountRegisterViewModel yet. Later recompositions reuse that instance, still holding the
 * accountId it was created with. Every dependency is read from AppGraph at creation time.
 */
@Composable
fun AccountRegisterScreen(
    accountId: String,
    onEditTransaction: (String) -> Unit,
    onEditAccount: (String) -> Unit,
    onBack: () -> Unit,
    model: AccountRegisterViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                AccountRegisterViewModel(
                    accountId = accountId,
                    getAccounts = AppGraph.getAccounts,
                    getTransactions = AppGraph.getTransactions,
                    getPersonalCategories = AppGraph.getPersonalCategories,
                    getCategories = AppGraph.getCategories,
                    addTransaction = AppGraph.addTransaction,
                    setClearance = AppGraph.setClearance,
                    session = AppGraph.session,
                    reconcileLines = AppGraph.reconcileLines,
                )
            }
        },
    ),
) {
    // Each new state emitted by the model recomposes the whole screen, so statementBalance and
    // ecart below are recomputed from it every time.
    val state by model.state.collectAsStateValue()
    var showMenu by remember { mutableStateOf(false) }
    var showAdd by remember { mutableStateOf(false) }
    // Set only by "Finaliser" when the gap is not negligible; the dialog at the bottom of the
    // screen reads it.
    var showEcartConfirm by remember { mutableStateOf(false) }

    ReloadOnResume { model.load() }

    // Close the add sheet each time a transaction has been added.
    LaunchedEffect(state.addNonce) { showAdd = false }

    // An empty or unparsable statement text gives null. Then ecart is null too, the footer shows
    // "—" for both values, and "Finaliser" stays disabled. Example: text "1250.40" with a cleared
    // balance of 1200.0 gives an ecart of about 50.40.
    val statementBalance = state.statementBalanceText.toDoubleOrNull()
    val ecart = statementBalance?.let { it - state.clearedBalance }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Header: account name + totals
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column {
                    state.account?.let { account ->
                        Text(account.name, style = MaterialTheme.typography.titleLarge)
                        Text(
                            accountTypeLabel(account.type),
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // Credit card: label as "dette" when balance < 0; plain asset balance otherwise.
                        val workingIsDebt = account.type == AccountType.CARTE_CREDIT
                                && account.balance < 0.0
                        // Only credit-card accounts get the debt wording. The balance is negated
                        // so a value of -125.5 is shown as a positive figure after "dette", in the
                        // error colour. A negative balance on any other account type is printed
                        // with its sign.
                        if (workingIsDebt) {
                            Text(
                                "Travail : dette ${(-account.balance).format2()} $",
                                color = MaterialTheme.colorScheme.error,
                            )
                        } else {
                            Text("Travail : ${account.balance.format2()} $")
                        }
                        // Same treatment for the verifié (cleared) balance.
                        val clearedIsDebt = account.type == AccountType.CARTE_CREDIT
                                && state.clearedBalance < 0.0
                        // Uses the model's clearedBalance, not account.balance, so this line can
                        // differ from the working line until every row is ticked.
                        if (clearedIsDebt) {
                            Text(
                                "Vérifié : dette ${(-state.clearedBalance).format2()} $",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        } else {
                            Text(
                                "Vérifié : ${state.clearedBalance.format2()} $",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }

                // Overflow menu
                Box {
                    IconButton(onClick = { showMenu = true }) {
                        Icon(Icons.Filled.MoreVert, contentDescription = "Menu")
                    }
                    // Each item closes the menu before running its action, so the menu is not left
                    // open behind the edit screen or the reconciliation panel.
                    DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                        DropdownMenuItem(
                            text = { Text("Modifier le compte") },
                            onClick = { showMenu = false; onEditAccount(accountId) },
                        )
                        // One item serves both ways: it cancels when reconciliation is already
                        // running and starts it otherwise.
                        DropdownMenuItem(
                            text = { Text("Conciliation") },
                            onClick = { showMenu = false; if (state.isReconciling) model.cancelReconcile() else model.startReconcile() },
                        )
                    }
                }
            }

            if (state.isReconciling) {
                // The statement field exists only during reconciliation. allowNegative lets a
                // below-zero statement be typed, matching the debt balances shown above.
                Surface(modifier = Modifier.fillMaxWidth(), tonalElevation = 2.dp) {
                    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                        MoneyField(
                            label = "Solde du relevé",
                            text = state.statementBalanceText,
                            onTextChange = { model.setStatementBalance(it) },
                            allowNegative = true,
                        )
                    }
                }
            }

            if (state.rows.isEmpty()) {
                // weight(1f) gives the empty message, or the list, all the height left over. This
                // keeps the bottom reconciliation panel on screen.
                Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                    Text(
                        "Aucune transaction",
                        modifier = Modifier.align(Alignment.Center),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            } else {
                LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
                    // Items are keyed by position only. Each row's callbacks capture its own txId,
                    // so a tap acts on the transaction shown in that row.
                    itemsIndexed(state.rows) { _, row ->
                        AccountRegisterRow(
                            row = row,
                            onToggleClearance = { model.toggleClearance(row.txId) },
                            onEdit = { onEditTransaction(row.txId) },
                            isReconciling = state.isReconciling,
                        )
                    }
                }
            }

            if (state.isReconciling) {
                Surface(modifier = Modifier.fillMaxWidth(), tonalElevation = 2.dp) {
                    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                        // The footer repeats the cleared balance next to the statement balance and
                        // the gap, so the user can watch the gap change as rows are ticked.
                        Text(
                            "Vérifié : ${state.clearedBalance.format2()} $" +
                                "   •   Relevé : ${statementBalance?.let { it.format2() } ?: "—"} $" +
                                "   •   Écart : ${ecart?.let { it.format2() } ?: "—"} $",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            TextButton(onClick = { showAdd = true }) { Text("Ajouter") }
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                TextButton(onClick = { model.cancelReconcile() }) { Text("Annuler") }
                                // A gap above 0.005 in either direction asks for confirmation. For
                                // example, 0.004 finishes at once, while 0.01 or -0.01 opens the
                                // dialog. The button is disabled until the statement text parses,
                                // so finishReconcile is never called without a statement balance.
                                Button(
                                    onClick = {
                                        if (ecart != null &&
                                            abs(ecart) > 0.005
                                        ) {
                                            showEcartConfirm = true
                                        } else {
                                            model.finishReconcile()
                                        }
                                    },
                                    enabled = statementBalance != null,
                                ) { Text("Finaliser") }
                            }
                        }
                    }
                }
            }
        }

        // FAB
        if (!state.isReconciling) {
            // The FAB is hidden while reconciling because the panel's "Ajouter" button opens the
            // same sheet.
            FloatingActionButton(
                onClick = { showAdd = true },
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
            ) {
                Icon(Icons.Filled.Add, contentDescription = "Ajouter une transaction")
            }
        }

        // Drawn last inside the Box, the overlay sits on top of the list, the panels and the FAB.
        LoadingOverlay(state.isLoading)
    }

    // The sheet is pinned to this account through lockedAccountId. The account id passed back by
    // onSubmit is therefore ignored, and the model adds to its own accountId. The sheet stays open
    // after a submit until addNonce changes, and it shows state.error in the meantime.
    if (showAdd) {
        AddTransactionSheet(
            accounts = state.accounts,
            personalCategories = state.personalCategories,
            commonCategories = state.commonCategories,
            lockedAccountId = accountId,
            isLoading = state.isLoading,
            errorText = state.error,
            onSubmit = { _, type, amount, personalCategoryId, commonCategoryId, date, description ->
                model.add(type, amount, personalCategoryId, commonCategoryId, date, description)
            },
            onDismiss = { showAdd = false },
        )
    }

    // Also requires a non-null ecart. If the statement text stops parsing while the dialog is
    // open, the dialog disappears rather than showing a stale gap. The check also lets ecart be
    // used below without null handling.
    if (showEcartConfirm && ecart != null) {
        // "Continuer" finalises with the gap still present, as the message warns. Dismissing, or
        // "Annuler", only closes the dialog and leaves reconciliation running.
        AlertDialog(
            onDismissRequest = { showEcartConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showEcartConfirm = false
                    model.finishReconcile()
                }) { Text("Continuer") }
            },
            dismissButton = {
                TextButton(onClick = { showEcartConfirm = false }) { Text("Annuler") }
            },
            title = { Text("Écart de réconciliation") },
            text = { Text("Un écart de ${ecart.format2()} $ sera absorbé dans le solde. Continuer ?") },
        )
    }
}

/** A register line: its clearance box (a reconciled line stays sealed), label, date and category,
 *  signed amount and the balance after it. A tap edits it, or ticks it while reconciling. */
@Composable
private fun AccountRegisterRow(row: RegisterRow, onToggleClearance: () -> Unit, onEdit: () -> Unit, isReconciling: Boolean) {
    // The same tap means two things: while reconciling it toggles the row's clearance, otherwise
    // it opens the transaction editor.
    Row(
        Modifier.fillMaxWidth().clickable { if (isReconciling) onToggleClearance() else onEdit() }.padding(end = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The box is ticked for every status except UNCLEARED. It is disabled only for RECONCILED,
        // so only the checkbox itself is locked for reconciled rows.
        Checkbox(
            checked = row.clearance != ClearanceStatus.UNCLEARED,
            onCheckedChange = { onToggleClearance() },
            enabled = row.clearance != ClearanceStatus.RECONCILED,
        )
        Column(Modifier.weight(1f)) {
            Text(row.label, style = MaterialTheme.typography.bodyLarge)
            Text(
                formatIsoDate(row.date) + (row.categoryLabel?.let { " · $it" } ?: ""),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            // The amount is shown without its own sign, and isExpense picks the prefix. An expense
            // of 42.0 therefore reads with "-" in the normal text colour, while income gets "+"
            // and GREEN.
            Text((if (row.isExpense) "-" else "+") + "${row.amount.format2()} $", color = if (row.isExpense) MaterialTheme.colorScheme.onSurface else GREEN)
            // runningBalance is printed as stored in the row; this composable does no summing.
            Text("${row.runningBalance.format2()} $", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
