/*
 * Wraps a per-item key function so it is looked up by list index.
 */
package com.norveren.gadgetwatch

internal class ItemKeyAt2<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
