/*
 * Shows how much would remain on the selected source account after paying amount, and uses the
 * error color when that goes negative. Nothing is drawn when no source is selected or its id is
 * not among the state's source accounts. Both state holders are read during composition, so a
 * change to either one recomposes the text.
 */
package com.dorleren.ui.personal

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dorleren.ui.common.format2

internal class PayRemainingBalanceText(
    private val state: State<EditAccountUiState>,
    private val sourceId: MutableState<String?>
) {
    @Composable
    operator fun invoke(amount: Double) {
        val source = state.value.sourceAccounts.find { it.id == sourceId.value }?.balance
        if (source != null) {
            // For example, a balance of 100.00 and an amount of 100.004 give -0.004, which is not
            // flagged as negative.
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
