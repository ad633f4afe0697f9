/*
 * Turns a per-item contentType function into an index-based one that reads each item from items.
 */
package com.draledex.app

internal class ClientListItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
