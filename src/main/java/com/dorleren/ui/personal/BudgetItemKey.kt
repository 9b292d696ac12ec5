/*
 * Turns a list index into an item key by handing the index and the envelope at that index to the
 * given key function.
 */
package com.dorleren.ui.personal

import com.dorleren.shared.domain.usecase.allocation.CategoryEnvelope

/** Item key for envelope lists. */
internal class BudgetItemKey(
    private val key: (Int, CategoryEnvelope) -> Any,
    private val items: List<CategoryEnvelope>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
