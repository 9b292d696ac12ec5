/*
 * Renders a sheet for entering a personal transaction and passes the result to a callback supplied
 * by the caller. All field values live in remembered state inside the one composable. The caller
 * supplies the account and category lists, the loading and error flags, and the submit and dismiss
 * handlers. Pressing the button reads that state, splits the chosen category into a personal or a
 * common id, and calls onSubmit.
 */
package com.dorleren.ui.personal

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction

import com.dorleren.shared.domain.model.BankAccount
import com.dorleren.shared.domain.model.Category
import com.dorleren.shared.domain.model.PersonalCategory
import com.dorleren.shared.domain.model.TransactionType
import com.dorleren.ui.common.AdaptiveSheet
import com.dorleren.ui.common.DateField
import com.dorleren.ui.common.DropdownField
import com.dorleren.ui.common.MoneyField
import com.dorleren.ui.common.rememberAutofocusRequester

import kotlinx.datetime.Clock

/**
 * lockedAccountId both sets the starting account and hides the picker, so a locked sheet submits
 * that account. isLoading only disables the button.
 */
@Composable
fun AddTransactionSheet(
    accounts: List<BankAccount>,
    personalCategories: List<PersonalCategory>,
    commonCategories: List<Category>,
    lockedAccountId: String?, // when set, the account picker is hidden
    isLoading: Boolean,
    errorText: String?,
    onSubmit: (accountId: String, type: TransactionType, amount: Double, personalCategoryId: String?, categoryId: String?, dateEpochMillis: Long, description: String?) -> Unit,
    onDismiss: () -> Unit,
) {
    var type by remember { mutableStateOf(TransactionType.EXPENSE) }
    var amount by remember { mutableStateOf("") }
    var accountId by remember { mutableStateOf(lockedAccountId) }
    var categoryPick by remember { mutableStateOf<String?>(null) }
    var description by remember { mutableStateOf("") }
    // Defaults to the current instant. remember reads it once on first composition and keeps it
    // across recompositions.
    var dateMillis by remember { mutableStateOf(Clock.System.now().toEpochMilliseconds()) }
    val focus = rememberAutofocusRequester()

    AdaptiveSheet(onDismiss) {
        Text("Nouvelle transaction", style = MaterialTheme.typography.titleMedium)
        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
            SegmentedButton(
                selected = type == TransactionType.EXPENSE,
                onClick = { type = TransactionType.EXPENSE },
                shape = SegmentedButtonDefaults.itemShape(0, 2),
                label = { Text("Dépense") },
            )
            // Choosing income clears the category so a pick made under expense is not kept. The
            // submit handler also ignores the pick unless the type is expense.
            SegmentedButton(
                selected = type == TransactionType.INCOME,
                onClick = { type = TransactionType.INCOME; categoryPick = null },
                shape = SegmentedButtonDefaults.itemShape(1, 2),
                label = { Text("Recette") },
            )
        }
        MoneyField("Montant", amount, onTextChange = { amount = it }, modifier = Modifier.focusRequester(focus))
        if (lockedAccountId == null) {
            DropdownField("Compte", accounts.map { it.id to it.name }, accountId, onChange = { accountId = it })
        }
        if (type == TransactionType.EXPENSE) {
            // Prefixing each id lets personal and common categories share one dropdown without id
            // clashes, and tells submit which list a pick came from. For example, a pick of
            // "common:12" yields categoryId "12" and a null personal id.
            val options = personalCategories.map { "perso:${it.id}" to it.name } +
                commonCategories.map { "common:${it.id}" to "${it.name} (commun)" }
            DropdownField("Catégorie", options, categoryPick, onChange = { categoryPick = it })
        }
        OutlinedTextField(
            value = description,
            onValueChange = { description = it },
            label = { androidx.compose.material3.Text("Description (optionnel)") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        )
        DateField(dateMillis, onChange = { dateMillis = it })
        // errorText comes from the caller, and the sheet only displays it.
        if (errorText != null) Text(errorText, color = MaterialTheme.colorScheme.error)
        // Submission returns early without calling onSubmit if no account is chosen, although the
        // enabled flag already blocks that case. A description of only spaces is sent as null, and
        // any other description is sent as its trimmed text.
        Button(
            onClick = {
                val pick = if (type == TransactionType.EXPENSE) categoryPick else null
                val personalId = pick?.takeIf { it.startsWith("perso:") }?.removePrefix("perso:")
                val commonId = pick?.takeIf { it.startsWith("common:") }?.removePrefix("common:")
                onSubmit(
                    accountId ?: return@Button,
                    type,
                    amount.toDoubleOrNull() ?: 0.0,
                    personalId,
                    commonId,
                    dateMillis,
                    description.trim().takeIf { it.isNotBlank() },
                )
            },
            enabled = accountId != null && !isLoading,
        ) { Text("Ajouter") }
    }
}
