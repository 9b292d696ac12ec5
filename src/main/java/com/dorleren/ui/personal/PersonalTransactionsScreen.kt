/*
 * Shows one month of personal transactions from the model's state, with arrows to step between
 * months and a tap on the label to jump back to the current month. Swiping a row asks for
 * confirmation through one of two dialogs, one for reconciled rows and one for all others. Both
 * dialogs end in the same model.delete call. An add sheet opens when the parent bumps addRequest,
 * sends its input to model.add, and closes when the model's addNonce changes or the user dismisses
 * it.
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
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorleren.shared.domain.model.ClearanceStatus
import com.dorleren.shared.domain.model.Transaction
import com.dorleren.shared.domain.model.TransactionType
import com.dorleren.ui.common.collectAsStateValue
import com.dorleren.ui.common.ConfirmDeleteDialog
import com.dorleren.ui.common.LoadingOverlay
import com.dorleren.ui.common.format2
import com.dorleren.ui.common.formatIsoDate
import com.dorleren.ui.common.frenchMonthLabel
import com.dorleren.ui.common.ReloadOnResume
import com.dorleren.ui.di.AppGraph

/**
 * addRequest works as a counter: only a change in its value matters, not the value itself. The
 * default model is built through the viewModel factory, so the AppGraph dependencies are wired
 * only when no instance already exists for the owner.
 */
@Composable
fun PersonalTransactionsScreen(
    onEditTransaction: (transactionId: String) -> Unit,
    addRequest: Int = 0,
    isActive: Boolean = true,
    model: PersonalTransactionsViewModel = viewModel {
        PersonalTransactionsViewModel(
            AppGraph.getTransactions,
            AppGraph.getAccounts,
            AppGraph.getPersonalCategories,
            AppGraph.getCategories,
            AppGraph.addTransaction,
            AppGraph.deleteTransaction,
            AppGraph.session,
        )
    },
) {
    // Every list, flag and error below reads from this one state snapshot, so any model update
    // recomposes the screen.
    val uiState by model.state.collectAsStateValue()

    // Reload on screen resume.
    ReloadOnResume { model.load() }
    // Non-reconciled transaction awaiting delete confirmation; null means no dialog is shown.
    var selectedForDelete by remember { mutableStateOf<Transaction?>(null) }
    // Reconciled transaction awaiting confirmation before deletion.
    var selectedForReconcile by remember { mutableStateOf<Transaction?>(null) }
    // Controls only the add sheet; it is set from the two effects below and from the sheet's own
    // dismiss.
    var showSheet by remember { mutableStateOf(false) }
    // Opens the sheet when the add-request counter changes, only while this screen is active.
    // `lastAdd` seeds from the entry value so the first composition stays quiet.
    var lastAdd by remember { mutableIntStateOf(addRequest) }
    // Example: the screen enters with addRequest 3, so lastAdd is 3 and nothing happens. The
    // parent bumps it to 4, lastAdd becomes 4 and the sheet opens. If the screen is inactive, the
    // bump is still consumed, so coming back later does not reopen the sheet.
    LaunchedEffect(addRequest) {
        if (addRequest != lastAdd) {
            lastAdd = addRequest
            if (isActive) showSheet = true
        }
    }
    // Closes the sheet whenever addNonce takes a new value. It also runs on first composition,
    // where showSheet is already false.
    LaunchedEffect(uiState.addNonce) {
        showSheet = false
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Month navigation is handled by the model; the screen only re-renders
                // uiState.month and the list that comes with it.
                IconButton(onClick = model::goToPreviousMonth) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null)
                }
                Text(
                    text = frenchMonthLabel(uiState.month),
                    modifier = Modifier
                        .clickable { model.goToCurrentMonth() }
                        .padding(horizontal = 8.dp),
                    style = MaterialTheme.typography.titleMedium,
                )
                IconButton(onClick = model::goToNextMonth) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
                }
            }

            // The header row stays visible above the empty message, so month navigation still
            // works on empty months.
            if (uiState.transactions.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize()) {
                    Text(
                        text = "Aucune transaction",
                        modifier = Modifier.align(Alignment.Center),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // The personal category wins. The common category is used only when no
                    // personal id matches. If neither matches, categoryName is null and both title
                    // and subtitle fall back to blank.
                    itemsIndexed(uiState.transactions) { _, transaction ->
                        val categoryName = uiState.categories.firstOrNull { it.id == transaction.personalCategoryId }?.name
                            ?: uiState.commonCategories.firstOrNull { it.id == transaction.commonCategoryId }?.name
                        // The swipe never deletes by itself. It only picks which confirmation
                        // dialog to raise, based on whether the row is reconciled.
                        SwipeToDeleteRow(
                            onDelete = {
                                if (transaction.clearance == ClearanceStatus.RECONCILED) {
                                    selectedForReconcile = transaction
                                } else {
                                    selectedForDelete = transaction
                                }
                            },
                        ) {
                            // When description is null, the category name doubles as the title.
                            TransactionRow(
                                title = transaction.description
                                    ?: categoryName.orEmpty(),
                                categoryName = categoryName.orEmpty(),
                                amount = transaction.amount,
                                type = transaction.type,
                                date = transaction.date,
                                modifier = Modifier.clickable {
                                    // Editing is delegated to the caller by id; this screen keeps
                                    // no edit state.
                                    onEditTransaction(transaction.id)
                                },
                                reconciled = transaction.clearance == ClearanceStatus.RECONCILED,
                                reconciledMark = transaction.clearance == ClearanceStatus.RECONCILED,
                            )
                        }
                    }
                }
            }
        }

        // Confirm deletes and clears the selection. Dismiss only clears it, so the row stays in
        // the list.
        selectedForDelete?.let { toDelete ->
            ConfirmDeleteDialog(
                title = "Supprimer la transaction ?",
                message = "Cette transaction sera définitivement supprimée.",
                onConfirm = {
                    model.delete(toDelete.id)
                    selectedForDelete = null
                },
                onDismiss = { selectedForDelete = null },
            )
        }

        // Same flow as the plain delete, but with a warning text and a "Continuer" button; the
        // model call is identical.
        selectedForReconcile?.let { toReconcile ->
            ConfirmDeleteDialog(
                title = "Transaction réconciliée",
                message = "Cette transaction est réconciliée. La modifier peut désaccorder ta réconciliation. Continuer ?",
                onConfirm = {
                    model.delete(toReconcile.id)
                    selectedForReconcile = null
                },
                onDismiss = { selectedForReconcile = null },
                confirmText = "Continuer",
            )
        }

        // Drawn last inside the Box, so it layers over the month header and the list while
        // loading.
        LoadingOverlay(visible = uiState.isLoading)
    }

    // The sheet sits outside the Box and does not close itself on submit. It stays open with
    // isLoading and errorText until addNonce changes or the user dismisses it.
    if (showSheet) {
        AddTransactionSheet(
            uiState.accounts,
            uiState.categories,
            uiState.commonCategories,
            null,
            isLoading = uiState.isLoading,
            errorText = uiState.error,
            onSubmit = { accountId, type, amount, personalCategoryId, commonCategoryId, date, description ->
                model.add(accountId, type, amount, personalCategoryId, commonCategoryId, date, description)
            },
            onDismiss = { showSheet = false },
        )
    }
}

/** A transaction: title, category and date, the signed amount; a reconciled one is dimmed and
 *  marked with a lock. */
@Composable
private fun TransactionRow(
    title: String,
    categoryName: String,
    amount: Double,
    type: TransactionType,
    date: Long,
    modifier: Modifier = Modifier,
    reconciled: Boolean = false,
    reconciledMark: Boolean = false,
) {
    // The caller's modifier comes first, so its clickable covers the whole padded row. The 0.6
    // alpha dims all children, including the lock and the amount.
    Row(
        modifier.fillMaxWidth().alpha(if (reconciled) 0.6f else 1f).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) takes the leftover width, pushing the lock and the amount to the right edge.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            // Blank parts are dropped before joining. With no category name, the subtitle is just
            // the formatted date, with no leading separator.
            Text(
                listOf(categoryName, formatIsoDate(date)).filter { it.isNotBlank() }.joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Drawn only when reconciledMark is true, independently of the dimming flag.
        if (reconciledMark) Icon(Icons.Filled.Lock, contentDescription = "Réconciliée", modifier = Modifier.padding(end = 8.dp))
        // The sign is "-" only for EXPENSE; every other type gets "+". Green is used only for
        // INCOME, so a type that is neither shows "+" in the default color.
        Text(
            (if (type == TransactionType.EXPENSE) "-" else "+") + "${amount.format2()} $",
            color = if (type == TransactionType.INCOME) GREEN else MaterialTheme.colorScheme.onSurface,
        )
    }
}
