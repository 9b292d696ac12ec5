package com.dorleren.ui.categories

import com.dorleren.shared.domain.model.Category

// Rows carry no content type; the lookup only checks the index.
internal class CategoryItemContentType(
    private val items: List<Category>
) : (Int) -> Any? {
    /**
     * An out-of-range index throws here as well, matching the key lookup.
     */
    override fun invoke(index: Int): Any? { items[index] ; return null }
}
