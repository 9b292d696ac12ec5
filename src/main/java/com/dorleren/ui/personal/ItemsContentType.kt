package com.dorleren.ui.personal

internal class ItemsContentType(
    private val items: List<Any>,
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
