/*
 * Maps an index to its item's content type, which may be null.
 */
package com.draledex.app

class DiscoverItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
