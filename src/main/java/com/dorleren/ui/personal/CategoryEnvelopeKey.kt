/*
 * Adapts an (index, item) key function into an index-only key lookup for category envelope rows.
 */
package com.dorleren.ui.personal

import com.dorleren.shared.domain.usecase.allocation.CategoryEnvelope

internal class CategoryEnvelopeKey(
    private val key: (index: Int, item: CategoryEnvelope) -> Any,
    private val items: List<CategoryEnvelope>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
