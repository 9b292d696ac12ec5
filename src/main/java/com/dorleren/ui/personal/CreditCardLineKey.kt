/*
 * Adapts an (index, item) key function into an index-only key lookup for credit card rows.
 */
package com.dorleren.ui.personal

import com.dorleren.shared.domain.usecase.allocation.CreditCardLine

internal class CreditCardLineKey(
    private val key: (index: Int, item: CreditCardLine) -> Any,
    private val items: List<CreditCardLine>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
