/*
 * Adapts an item key selector to an index lookup by passing items[index] to key.
 */
package com.draledex.app

class AppointmentsItemKey(
        private val key: (Any?) -> Any,
        private val items: List<Any?>,
    ) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
