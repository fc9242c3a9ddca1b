package com.privolin.android.ui

// Adapts an (index, item) key function to an index-only key function.
class IndexedItemKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * The item is looked up by index, so index must be within items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
