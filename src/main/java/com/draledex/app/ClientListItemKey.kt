/*
 * Turns a per-item key function into an index-based one by applying key to items[index].
 */
package com.draledex.app

internal class ClientListItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
