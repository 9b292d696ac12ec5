package com.dorleren.ui.personal

import com.dorleren.shared.domain.usecase.allocation.CategoryEnvelope

internal class CategoryEnvelopeContentType(
    private val items: List<CategoryEnvelope>,
) : (Int) -> Any? {
    /**
     * Every valid index yields null, while an out-of-range index throws instead.
     */
    override fun invoke(index: Int): Any? {
        // No content type; the item is still looked up for the index check.
        items[index]
        return null
    }
}
