package com.dorleren.ui.personal

import com.dorleren.shared.domain.usecase.allocation.CreditCardLine

internal class CreditCardLineContentType(
    private val items: List<CreditCardLine>,
) : (Int) -> Any? {
    /**
     * Every valid index yields null; an out-of-range index throws instead.
     */
    override fun invoke(index: Int): Any? {
        // No content type; the item is still looked up for the index check.
        items[index]
        return null
    }
}
