/*
 * Lists the user's bank accounts from PersonalAccountsViewModel state and offers a sheet form for
 * creating a new one. A tap on a row passes the account id to onOpenRegister, and a long press
 * opens a delete confirmation. Create and delete calls go to the view model, and the list is
 * reloaded through vm.load() on resume. The caller opens the form by changing the addRequest
 * counter. The form fields are remembered local state and are reset after each submit.
 */
package com.dorleren.ui.personal

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorleren.shared.domain.model.AccountType
import com.dorleren.shared.domain.model.BankAccount
import com.dorleren.ui.common.AdaptiveSheet
import com.dorleren.ui.common.ConfirmDeleteDialog
import com.dorleren.ui.common.DropdownField
import com.dorleren.ui.common.LoadingOverlay
import com.dorleren.ui.common.MoneyField
import com.dorleren.ui.common.ReloadOnResume
import com.dorleren.ui.common.accountTypeLabel
import com.dorleren.ui.common.collectAsStateValue
import com.dorleren.ui.common.format2
import com.dorleren.ui.common.rememberAutofocusRequester
import com.dorleren.ui.di.AppGraph

@Composable
fun PersonalAccountsScreen(
    onOpenRegister: (String) -> Unit,
    addRequest: Int = 0,
    isActive: Boolean = true,
    vm: PersonalAccountsViewModel = viewModel {
        // This factory lambda supplies the view model's dependencies from AppGraph; viewModel only
        // runs it when the owner's store has no instance yet.
        PersonalAccountsViewModel(
            AppGraph.getAccounts, AppGraph.createAccount, AppGraph.deleteAccount, AppGraph.session,
        )
    },
) {
    // Everything below reads accounts, isLoading and error from this single state value.
    val state by vm.state.collectAsStateValue()
    ReloadOnResume { vm.load() }
    var name by remember { mutableStateOf("") }
    var balance by remember { mutableStateOf("") }
    var type by remember { mutableStateOf(AccountType.CHEQUE) }
    var accountToDelete by remember { mutableStateOf<BankAccount?>(null) }

    var showSheet by remember { mutableStateOf(false) }
    // Starts equal to the incoming addRequest, so a request already pending at first composition
    // is not replayed. For example, with addRequest 3 at first composition no sheet opens, and a
    // later change to 4 opens it. A request that arrives while isActive is false is still marked
    // handled, so it never opens the sheet later.
    var handledAdd by remember { mutableIntStateOf(addRequest) }
    // Opens the sheet once per new add request, only while this screen is active
    LaunchedEffect(addRequest) {
        if (addRequest != handledAdd) { handledAdd = addRequest; if (isActive) showSheet = true }
    }

    Box(Modifier.fillMaxSize()) {
        // The placeholder also shows during the first load, with the overlay drawn above it.
        if (state.accounts.isEmpty()) {
            Text("Aucun compte", modifier = Modifier.align(Alignment.Center), style = MaterialTheme.typography.bodyLarge)
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                itemsIndexed(state.accounts) { i, a ->
                    AccountListItem(a, i, onOpenRegister) { accountToDelete = a }
                }
            }
        }

        // The dialog is shown while an account is pending deletion. Both confirm and dismiss clear
        // the pending account, so the dialog closes before the delete finishes.
        accountToDelete?.let { account ->
            ConfirmDeleteDialog(
                title = "Supprimer le compte ?",
                text = "« ${account.name} » sera supprimé. Cette action peut échouer si des " +
                    "transactions y sont rattachées.",
                onConfirm = { vm.delete(account.id); accountToDelete = null },
                onDismiss = { accountToDelete = null },
            )
        }

        // This is placed last in the Box so it is drawn over the list or placeholder.
        LoadingOverlay(state.isLoading)
    }

    if (showSheet) {
        // Attached to the name field below so that field can take focus when the sheet opens.
        val fr = rememberAutofocusRequester()
        AdaptiveSheet(onDismissRequest = { showSheet = false }) {
            Text("Nouveau compte", style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(name, { name = it }, singleLine = true, label = { Text("Nom") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next), modifier = Modifier.focusRequester(fr))
            MoneyField("Solde", balance, { balance = it }, Modifier, true, title = "Solde")
            // Options are keyed by enum name, so the selected key always maps back through
            // AccountType.valueOf.
            DropdownField("Type", AccountType.entries.map { it.name to accountTypeLabel(it) },
                type.name, { type = AccountType.valueOf(it) })
            // A create or load error from the view model appears here the next time the sheet is
            // shown.
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button({ vm.create(name.trim(), balance.toDoubleOrNull() ?: 0.0, type); name = ""; balance = ""; type = AccountType.CHEQUE; showSheet = false },
                enabled = !state.isLoading && name.isNotBlank(), content = { Text("Ajouter") })
        }
    }
}

/** An account with its type and balance (a credit card's negative balance reads as a debt); tap
 *  opens its register, long press asks to delete it. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun AccountListItem(account: BankAccount, index: Int, onOpenRegister: (String) -> Unit, onDelete: () -> Unit) {
    // A divider goes above every row except the first, so the list has no top rule.
    if (index != 0) HorizontalDivider()
    // Only credit cards count as debt. A card at -250.0 shows "dette" with the formatted 250.0 in
    // the error color, while a cheque account at -250.0 shows the signed value in the normal
    // color.
    val isDebt = account.type == AccountType.CARTE_CREDIT && account.balance < 0.0
    ListItem(
        headlineContent = { Text(account.name) },
        supportingContent = { Text(accountTypeLabel(account.type)) },
        trailingContent = {
            Text(
                if (isDebt) "dette ${(-account.balance).format2()} $" else "${account.balance.format2()} $",
                color = if (isDebt) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
            )
        },
        modifier = Modifier.combinedClickable(onClick = { onOpenRegister(account.id) }, onLongClick = onDelete),
    )
}
