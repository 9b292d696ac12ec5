/*
 * Renders a "Payer" button that sends a card payment from the selected source account through the
 * view model, then clears the caller-owned showPay flag to close the payment UI.
 */
package com.dorleren.ui.personal

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PayButton(
    private val amount: Double?,
    private val viewModel: EditAccountViewModel,
    private val sourceId: MutableState<String?>,
    private val showPay: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = { onPayClick(viewModel, amount, sourceId, showPay) },
            enabled = amount != null && amount > 0.0 && sourceId.value != null,
            content = { Text("Payer") }
        )
    }

    private fun onPayClick(vm: EditAccountViewModel, amount: Double?, sourceId: MutableState<String?>, showPay: MutableState<Boolean>) {
        // The non-null assertions rely on the enabled condition, which keeps the button disabled
        // while amount or sourceId.value is null.
        val src = sourceId.value!!
        vm.payCard(src, amount!!)
        showPay.value = false
    }
}
