/*
 * Edits one account. The view model is built from AppGraph dependencies, and the form is filled
 * once from the loaded account. The balance field changes with the account type, and the screen
 * offers save and delete, a pay dialog for credit cards and a deposit dialog for placement
 * accounts. Form edits stay in local remembered state until Enregistrer passes them to vm.save,
 * and the screen calls onBack once state.done turns true.
 */
package com.dorleren.ui.personal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorleren.shared.domain.model.AccountType
import com.dorleren.ui.common.accountTypeLabel
import com.dorleren.ui.common.collectAsStateValue
import com.dorleren.ui.common.DateField
import com.dorleren.ui.common.DropdownField
import com.dorleren.ui.common.format2
import com.dorleren.ui.common.LoadingOverlay
import com.dorleren.ui.common.MoneyField
import com.dorleren.ui.common.rememberAutofocusRequester
import com.dorleren.ui.di.AppGraph
import kotlinx.datetime.Clock

@Composable
fun EditAccountScreen(
    accountId: String,
    onBack: () -> Unit,
) {
    // The initializer runs only when the ViewModelStore has no instance yet, so the AppGraph
    // dependencies and accountId are read once per owner.
    val vm: EditAccountViewModel = viewModel {
        EditAccountViewModel(
            accountId,
            AppGraph.getAccounts,
            AppGraph.updateAccount,
            AppGraph.deleteAccount,
            AppGraph.getPersonalCategories,
            AppGraph.payCreditCard,
            AppGraph.addTransaction,
            AppGraph.session,
        )
    }
    // The State object is kept because PayCardFormContent receives it, while the delegated state
    // below is read directly here.
    val stateHolder = vm.state.collectAsStateValue()
    val state by stateHolder

    // Keyed on state.done, so onBack fires once when done flips to true, not on every
    // recomposition.
    LaunchedEffect(state.done) { if (state.done) onBack() }

    // The form starts empty and does not follow the view model after seeding. Edits live only here
    // until save.
    var name by remember { mutableStateOf("") }
    var balance by remember { mutableStateOf("") }
    var accountType by remember { mutableStateOf(AccountType.CHEQUE) }
    var fundingCategoryId by remember { mutableStateOf<String?>(null) }
    // The guard stops later state.account emissions from overwriting the user's edits. While
    // account is null it stays false, so the first non-null value fills the form.
    var seeded by remember { mutableStateOf(false) }

    // Fill the form once from the loaded account.
    LaunchedEffect(state.account) {
        if (!seeded) {
            state.account?.let {
                // The balance is held as text, so 12.5 becomes "12.5" for the money field.
                name = it.name; balance = it.balance.toString()
                accountType = it.type; fundingCategoryId = it.fundingCategoryId; seeded = true
            }
        }
    }

    var showDelete by remember { mutableStateOf(false) }
    // The MutableState object itself is passed to PayButton. showPay is a delegate over the same
    // state, so both see one flag.
    val showPayState = remember { mutableStateOf(false) }
    var showPay by showPayState
    var showDeposit by remember { mutableStateOf(false) }

    if (showDelete) {
        // The dialog hides on dismiss, on Annuler, and right after delete is requested.
        AlertDialog(
            onDismissRequest = { showDelete = false },
            confirmButton = { TextButton(onClick = { vm.delete(); showDelete = false }) { Text("Supprimer", color = MaterialTheme.colorScheme.error) } },
            dismissButton = { TextButton(onClick = { showDelete = false }) { Text("Annuler") } },
            title = { Text("Supprimer le compte ?") },
            text = { Text("Cette action est irréversible.") },
        )
    }

    val initialFocus = rememberAutofocusRequester()
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Nom") }, modifier = Modifier.focusRequester(initialFocus), singleLine = true, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next))
            // For placement and credit card accounts the balance is read-only. Text that does not
            // parse is shown as 0.0.
            when (accountType) {
                AccountType.PLACEMENT -> Column {
                    Text("Solde : ${(balance.toDoubleOrNull() ?: 0.0).format2()} \$", style = MaterialTheme.typography.bodyLarge)
                    Text("D\u00e9fini par la r\u00e9conciliation", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                AccountType.CARTE_CREDIT -> Column {
                    Text("Solde : ${(balance.toDoubleOrNull() ?: 0.0).format2()} \$", style = MaterialTheme.typography.bodyLarge)
                    Text("D\u00e9fini par les transactions et les remboursements", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                else -> MoneyField("Solde", balance, { balance = it }, allowNegative = true, title = "Solde")
            }
            // Options are keyed by enum name and mapped back with valueOf. Changing the type does
            // not reset the balance text or the funding category.
            DropdownField("Type", AccountType.entries.map { it.name to accountTypeLabel(it) }, accountType.name, { accountType = AccountType.valueOf(it) })

            if (accountType == AccountType.PLACEMENT) {
                // The chosen category stays in local state if the type later changes, but save
                // then sends null.
                DropdownField("Cat\u00e9gorie de financement", state.categories.map { it.id to it.name }, fundingCategoryId, { fundingCategoryId = it })
            }

            state.error?.let { Text(it) }
            // The name is trimmed. For the read-only types the loaded account's balance is saved,
            // not the text. Otherwise the text is parsed, and unparsable input such as "abc" saves
            // 0.0.
            Button(
                onClick = { vm.save(name.trim(), if (accountType == AccountType.PLACEMENT || accountType == AccountType.CARTE_CREDIT) state.account?.balance ?: 0.0 else balance.toDoubleOrNull() ?: 0.0, accountType, fundingCategoryId.takeIf { accountType == AccountType.PLACEMENT }) },
                enabled = !state.isLoading,
            ) { Text("Enregistrer") }
            // Delete is disabled while a request is loading, like save.
            OutlinedButton(onClick = { showDelete = true }, enabled = !state.isLoading) { Text("Supprimer le compte", color = MaterialTheme.colorScheme.error) }

            // Visibility follows the form's selected type, so the button appears before a type
            // change is saved.
            if (accountType == AccountType.CARTE_CREDIT) {
                OutlinedButton(onClick = { showPay = true }) { Text("Payer") }
            }

            // This uses the saved account's funding category, not the one picked locally, so a
            // newly chosen category does not enable deposits.
            if (accountType == AccountType.PLACEMENT && state.account?.fundingCategoryId != null) {
                OutlinedButton(onClick = { showDeposit = true }) { Text("Déposer") }
            }
        }
        // The overlay is drawn after the Column inside the Box, so it sits above the form.
        LoadingOverlay(state.isLoading)
    }

    if (showPay) {
        val creditBalance = state.account?.balance
        // A negative credit card balance is suggested as the amount to pay.
        val suggested = if (creditBalance != null && creditBalance < 0) -creditBalance else null
        // Remembered inside the if, this state is discarded when the dialog closes. Reopening
        // recomputes the suggestion: a balance of -250.0 prefills 250.0, and a zero or positive
        // balance leaves the field empty.
        val payAmount = remember { mutableStateOf(suggested?.format2() ?: "") }
        // The first source account is the default, or null when there are none.
        val paySourceId = remember { mutableStateOf<String?>(state.sourceAccounts.firstOrNull()?.id) }
        // This is re-parsed on every recomposition and is null for empty or non-numeric text.
        val payAmountNumber = payAmount.value.toDoubleOrNull()
        val payInitialFocus = rememberAutofocusRequester()
        // PayButton and PayCardFormContent are called, and their results are invoked at once.
        // showPayState is passed so the confirm side can clear the flag.
        AlertDialog(
            onDismissRequest = { showPay = false },
            confirmButton = { PayButton(payAmountNumber, vm, paySourceId, showPayState)() },
            dismissButton = { TextButton(onClick = { showPay = false }) { Text("Annuler") } },
            title = { Text("Payer la carte") },
            text = { PayCardFormContent(payInitialFocus, payAmount, stateHolder, paySourceId)() },
        )
    }

    if (showDeposit) {
        // As with the pay dialog, these values reset each time the dialog opens. The date defaults
        // to the current instant in epoch milliseconds.
        var depositAmount by remember { mutableStateOf("") }
        var depositSourceId by remember { mutableStateOf<String?>(state.sourceAccounts.firstOrNull()?.id) }
        var depositDate by remember { mutableStateOf(Clock.System.now().toEpochMilliseconds()) }
        val depositAmountNumber = depositAmount.toDoubleOrNull()
        val depositInitialFocus = rememberAutofocusRequester()
        // Confirm is enabled only when the amount parses above zero and a source is selected,
        // which is what keeps the !! in its onClick from failing.
        AlertDialog(
            onDismissRequest = { showDeposit = false },
            confirmButton = {
                TextButton(
                    onClick = { vm.deposit(depositSourceId!!, depositAmountNumber!!, depositDate); showDeposit = false },
                    enabled = depositAmountNumber != null && depositAmountNumber > 0.0 && depositSourceId != null,
                ) { Text("Déposer") }
            },
            dismissButton = { TextButton(onClick = { showDeposit = false }) { Text("Annuler") } },
            title = { Text("Déposer") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The source choices come from state.sourceAccounts, which also supply the pay
                    // dialog's default.
                    DropdownField("Depuis le compte", state.sourceAccounts.map { it.id to it.name }, depositSourceId, { depositSourceId = it })
                    MoneyField(
                        "Montant",
                        depositAmount,
                        { depositAmount = it },
                        Modifier.focusRequester(depositInitialFocus),
                        title = "Montant",
                        trailing = {
                            state.sourceAccounts.firstOrNull { it.id == depositSourceId }?.let {
                                // This shows the selected source's balance. Nothing is shown when
                                // no source matches depositSourceId.
                                Text("Solde : ${it.balance.format2()} \$", style = MaterialTheme.typography.bodySmall)
                            }
                        },
                    )
                    // The date is edited as epoch milliseconds and passed unchanged to vm.deposit.
                    DateField(depositDate, { depositDate = it })
                }
            },
        )
    }
}
