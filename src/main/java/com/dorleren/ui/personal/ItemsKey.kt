/*
 * Turns an (index, item) key function into an index-only key for untyped lists.
 */
package com.dorleren.ui.personal

internal class ItemsKey(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
