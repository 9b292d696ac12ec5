/*
 * Shows an edit form for one existing personal transaction, backed by a view model that loads it
 * with the account and category lists and that performs saves and deletions. The form keeps its
 * own Compose state, copied once from the loaded transaction; after that, only the user's edits
 * change it. Categories from two sources share one dropdown through "perso:" and "common:" keys,
 * which are split apart again when saving. If the transaction is reconciled, saving and deleting
 * are held in pendingAction until the user confirms in a dialog. When the view model reports done,
 * the screen calls onBack.
 */
package com.dorleren.ui.personal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorleren.shared.domain.model.ClearanceStatus
import com.dorleren.shared.domain.model.TransactionType
import com.dorleren.ui.common.ConfirmDeleteDialog
import com.dorleren.ui.common.DateField
import com.dorleren.ui.common.DropdownField
import com.dorleren.ui.common.LoadingOverlay
import com.dorleren.ui.common.MoneyField
import com.dorleren.ui.common.collectAsStateValue
import com.dorleren.ui.common.rememberAutofocusRequester
import com.dorleren.ui.di.AppGraph

/** Édition / suppression d'une transaction personnelle existante. */
@Composable
fun EditPersonalTransactionScreen(transactionId: String, onBack: () -> Unit) {
    // The factory lambda runs only when the owner holds no instance yet, so later recompositions
    // reuse the same view model and its loaded state.
    val vm: EditPersonalTransactionViewModel =
        viewModel {
            EditPersonalTransactionViewModel(
                transactionId = transactionId,
                getTransactions = AppGraph.getTransactions,
                getAccounts = AppGraph.getAccounts,
                getPersonalCategories = AppGraph.getPersonalCategories,
                getCategories = AppGraph.getCategories,
                updateTransaction = AppGraph.updateTransaction,
                deleteTransaction = AppGraph.deleteTransaction,
                session = AppGraph.session,
            )
        }
    val state by vm.state.collectAsStateValue()
    // The effect restarts only when done changes value, so onBack is called once when the flag
    // becomes true and not on every recomposition.
    LaunchedEffect(state.done) { if (state.done) onBack() }

    // Pré-remplit le formulaire une fois la transaction chargée.
    var seeded by remember { mutableStateOf(false) }
    var type by remember { mutableStateOf(TransactionType.EXPENSE) }
    var amount by remember { mutableStateOf("") }
    var accountId by remember { mutableStateOf<String?>(null) }
    var categorySelection by remember { mutableStateOf<String?>(null) } // "perso:" ou "common:"
    var description by remember { mutableStateOf("") }
    // Zero is only a placeholder until seeding replaces it with the transaction's date.
    var date by remember { mutableStateOf(0L) }
    LaunchedEffect(state.transaction) {
        val tx = state.transaction
        // The seeded guard copies the transaction only the first time it is non-null, so a later
        // emission of state.transaction cannot overwrite the user's edits.
        if (!seeded && tx != null) {
            type = tx.type
            amount = tx.amount.toString()
            accountId = tx.accountId
            categorySelection =
                when {
                    // When both ids are set, the personal one wins: personal "42" becomes the key
                    // "perso:42" and the common id is ignored.
                    tx.personalCategoryId != null -> "perso:${tx.personalCategoryId}"
                    tx.commonCategoryId != null -> "common:${tx.commonCategoryId}"
                    else -> null
                }
            description = tx.description.orEmpty()
            date = tx.date
            seeded = true
        }
    }

    val amountFocus = rememberAutofocusRequester()

    // Transaction réconciliée → toute mutation passe par une confirmation.
    var pendingAction by remember { mutableStateOf<(() -> Unit)?>(null) }
    // Stays false while the transaction is still null, so no confirmation is asked before loading
    // finishes.
    val isReconciled = state.transaction?.clearance == ClearanceStatus.RECONCILED

    Box(Modifier.fillMaxSize()) {
    Column(
        Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        val typeOptions = listOf(TransactionType.EXPENSE, TransactionType.INCOME)
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
            typeOptions.forEachIndexed { index, option ->
                SegmentedButton(
                    selected = type == option,
                    onClick = {
                        type = option
                        // Une recette n'a pas de catégorie : la sélection est effacée.
                        if (option == TransactionType.INCOME) categorySelection = null
                    },
                    shape = SegmentedButtonDefaults.itemShape(index, typeOptions.size),
                    label = { Text(if (option == TransactionType.EXPENSE) "Dépense" else "Recette") },
                )
            }
        }
        MoneyField(label = "Montant", text = amount, onTextChange = { amount = it }, modifier = Modifier.focusRequester(amountFocus), title = "Montant")
        // Items are id-to-name pairs, and the dropdown reports the chosen id back into accountId.
        DropdownField("Compte", state.accounts.map { it.id to it.name }, accountId, onSelect = { accountId = it })
        // Renseigner une catégorie n'a de sens que pour une dépense : le sélecteur n'est
        // proposé qu'à ce moment-là.
        if (type == TransactionType.EXPENSE) {
            // Prefixing keeps equal ids from the two category lists apart, and personal categories
            // are listed before common ones.
            val categoryItems =
                state.categories.map { "perso:${it.id}" to it.name } +
                    state.commonCategories.map { "common:${it.id}" to "${it.name} (commun)" }
            DropdownField("Catégorie", categoryItems, categorySelection, onSelect = { categorySelection = it })
        }
        OutlinedTextField(
            value = description,
            onValueChange = { description = it },
            label = { Text("Description") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        )
        DateField(value = date, onChange = { date = it })
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // For a selection of "common:7", personalCategoryId is null and commonCategoryId is "7".
        // For an income, both are null whatever is still selected.
        Button(
            onClick = {
                val personalCategoryId = if (type == TransactionType.EXPENSE) categorySelection?.takeIf { it.startsWith("perso:") }?.removePrefix("perso:") else null
                val commonCategoryId = if (type == TransactionType.EXPENSE) categorySelection?.takeIf { it.startsWith("common:") }?.removePrefix("common:") else null
                val selectedAccountId = accountId
                if (selectedAccountId != null) {
                    // The lambda captures the parsed values at click time, so a save deferred for
                    // confirmation uses what the form held when the button was pressed.
                    val action = {
                        vm.save(
                            accountId = selectedAccountId,
                            type = type,
                            amount = amount.toDoubleOrNull() ?: 0.0,
                            personalCategoryId = personalCategoryId,
                            commonCategoryId = commonCategoryId,
                            date = date,
                            description = description.trim().ifBlank { null },
                        )
                    }
                    // If the transaction is reconciled, the save is only stored, and the non-null
                    // pendingAction opens the dialog below.
                    if (isReconciled) pendingAction = action else action()
                }
            },
            enabled = !state.isLoading && accountId != null,
        ) {
            Text("Enregistrer")
        }
        // Suppression : si la transaction est réconciliée, une confirmation s'impose en plus.
        OutlinedButton(
            onClick = { if (isReconciled) pendingAction = { vm.delete() } else vm.delete() },
            enabled = !state.isLoading,
        ) {
            Text("Supprimer")
        }
    }
    // Drawn after the column inside the Box, the overlay covers the form while loading.
    LoadingOverlay(visible = state.isLoading)
    // On confirm, pendingAction is cleared before the action runs, so the dialog leaves
    // composition. Dismissing discards the queued save or delete without running it.
    pendingAction?.let { action ->
        ConfirmDeleteDialog(
            title = "Transaction réconciliée",
            text = "Cette transaction est réconciliée. La modifier peut désaccorder ta réconciliation. Continuer ?",
            confirmText = "Continuer",
            onConfirm = {
                pendingAction = null
                action()
            },
            onDismiss = { pendingAction = null },
        )
    }
    }
}
