package com.dorleren.ui.categories

import com.dorleren.shared.domain.model.Category

internal class CategoryItemKey2(
    private val key: (Int, Category) -> Any,
    private val items: List<Category>,
) : (Int) -> Any {
    /**
     * The key callback gets both position and row; a bad index throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
