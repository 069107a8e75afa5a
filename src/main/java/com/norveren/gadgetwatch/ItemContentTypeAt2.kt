/*
 * Wraps a per-item content-type function so it is looked up by list index.
 */
package com.norveren.gadgetwatch

internal class ItemContentTypeAt2<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
