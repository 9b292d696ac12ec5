/*
 * Maps each list index to a key by passing the index and its category to key.
 */
package com.dorleren.ui.categories

import com.dorleren.shared.domain.model.Category

internal class CategoryItemKey(
    private val key: (Int, Category) -> Any,
    private val items: List<Category>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
