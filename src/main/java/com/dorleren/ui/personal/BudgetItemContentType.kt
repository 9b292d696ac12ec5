package com.dorleren.ui.personal

import com.dorleren.shared.domain.usecase.allocation.CategoryEnvelope

/** Item content type for envelope lists: always null. */
internal class BudgetItemContentType(
    private val items: List<CategoryEnvelope>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading the item keeps the out-of-range throw; every row shares the null type.
        items[index]
        return null
    }
}
