/*
 * Confirm button for the installment form, enabled only once the inputs are valid. Clicking hands
 * the values to submitInstallment along with the view model and form states.
 */
package com.dorleren.ui.personal

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SubmitInstallmentButton(
    private val monthly: Double?,
    private val term: Int?,
    private val vm: AllocationsViewModel,
    private val name: MutableState<String>,
    private val showAddInstallment: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Both numbers must be present and strictly positive, so a monthly amount of 0.0 or a term
        // of 0 keeps the button disabled.
        val enabled = name.value.isNotBlank() &&
            monthly != null && monthly > 0.0 &&
            term != null && term > 0
        val onClick = remember(monthly, term, vm) {
            { submitInstallment(monthly, term, vm, name, showAddInstallment) }
        }
        TextButton(onClick = onClick, enabled = enabled) {
            Text("Ajouter")
        }
    }
}
