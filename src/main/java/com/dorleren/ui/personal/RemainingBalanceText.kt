/*
 * Displays the balance left on the chosen source account once amount is subtracted, and switches
 * to the error color when the result is an overdraft. It renders nothing if sourceId is null or
 * matches no account in sourceAccounts. Reading the state values during composition ties
 * recomposition to changes in the state or the selection.
 */
package com.dorleren.ui.personal

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dorleren.ui.common.format2

internal class RemainingBalanceText(
    private val state: State<EditAccountUiState>,
    private val sourceId: MutableState<String?>
) {
    @Composable
    operator fun invoke(amount: Double) {
        val source = state.value.sourceAccounts.find { it.id == sourceId.value }?.balance
        if (source != null) {
            // For example, a balance of 50.00 and an amount of 60.00 give -10.00, which is below
            // the tolerance and shown in the error color.
            val remaining = source - amount
            // Small tolerance so rounding noise is not shown as an overdraft
            val isNegative = remaining < -0.005
            Text(
                text = "Reste sur le compte source : ${remaining.format2()} $",
                color = if (isNegative) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
