/*
 * Adapts an item content-type selector to an index lookup by passing items[index] to contentType.
 */
package com.draledex.app

class AppointmentsItemContentType(
        private val contentType: (Any?) -> Any?,
        private val items: List<Any?>,
    ) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
