/*
 * Shows the amount and source-account form for paying a card, with the remaining-balance text
 * beside the amount. It keeps no state of its own. It reads the caller's UI state and writes only
 * the amount text and the chosen source id, so the caller owns the input and decides when to use
 * it.
 */
package com.dorleren.ui.personal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.dorleren.ui.common.DropdownField
import com.dorleren.ui.common.MoneyField

/**
 * Each holder is shared with the caller, so any value written here is seen by the caller on its
 * next read.
 */
internal class PayCardFormContent(
    private val payFirstFocus: FocusRequester,
    private val amountText: MutableState<String>,
    private val state: State<EditAccountUiState>,
    private val sourceId: MutableState<String?>
) {
    /**
     * Invoked inside a composition, so that the form recomposes when the amount, the UI state or
     * the chosen source changes.
     */
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // payFirstFocus lets the caller move focus to this amount field.
            MoneyField(
                label = "Montant",
                text = amountText.value,
                onTextChange = { amountText.value = it },
                modifier = Modifier.focusRequester(payFirstFocus),
                title = "Montant",
                trailing = { RemainingBalanceText(state, sourceId)(it) }
            )
            // The options are rebuilt from state.value.sourceAccounts on each recomposition as
            // id-to-name pairs, and choosing one stores its id in sourceId.
            DropdownField(
                label = "Depuis le compte",
                options = state.value.sourceAccounts.map { it.id to it.name },
                selectedId = sourceId.value,
                onSelect = { sourceId.value = it }
            )
        }
    }
}
