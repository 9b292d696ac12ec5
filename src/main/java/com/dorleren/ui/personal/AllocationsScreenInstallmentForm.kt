/*
 * Builds the add-installment form as one column: a focusable name field, a monthly payment field,
 * a term field whose keyboard Done action submits, and a total line. The text fields only edit
 * their states. The parsed monthly, term and total arrive as constructor values, so they stay as
 * given until a new instance is made.
 */
package com.dorleren.ui.personal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dorleren.ui.common.MoneyField
import com.dorleren.ui.common.format2

internal class AllocationsScreenInstallmentForm(
    private val firstFocus: FocusRequester,
    private val monthly: Double?,
    private val term: Int?,
    private val vm: AllocationsViewModel,
    private val total: Double?,
    private val nameState: MutableState<String>,
    private val monthlyTextState: MutableState<String>,
    private val termTextState: MutableState<String>,
    private val showAddInstallmentState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // firstFocus is attached here so the caller can move focus to the name field;
            // ImeAction.Next then moves on from it.
            OutlinedTextField(
                value = nameState.value,
                onValueChange = { nameState.value = it },
                modifier = Modifier.focusRequester(firstFocus),
                label = { Text("Nom") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                singleLine = true
            )
            MoneyField(
                "Versement mensuel",
                monthlyTextState.value,
                { monthlyTextState.value = it },
                title = "Versement mensuel"
            )
            // Only the Done action on this field submits, and it uses the constructor's monthly
            // and term rather than a fresh parse of these text states.
            OutlinedTextField(
                value = termTextState.value,
                onValueChange = { termTextState.value = it },
                label = { Text("Durée (mois)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = {
                    submitInstallment(monthly, term, vm, nameState, showAddInstallmentState)
                }),
                singleLine = true
            )
            // A null total shows a dash; otherwise it shows format2's text followed by a space and
            // a dollar sign.
            Text(
                "Total : " + (total?.let { format2(it) + " $" } ?: "\u2014"),
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
