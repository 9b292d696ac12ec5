/*
 * Draws one credit card line of a lazy list by index as a row of its name and amount to pay, with
 * a divider above every row except the first.
 */
package com.dorleren.ui.personal

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import com.dorleren.shared.domain.usecase.allocation.CreditCardLine

internal class CreditCardLineItem(
    private val items: List<CreditCardLine>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        with(scope) {
            val cc = items[index]
            if (index != 0) HorizontalDivider()
            CreditCardRow(cc.name, cc.toPay)
        }
    }
}
