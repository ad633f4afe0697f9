/*
 * Turns an entry-based key function into an index-based one over items.
 */
package com.draledex.app

class CalendarItemKey(
    private val key: (CalendarEntry) -> Any,
    private val items: List<CalendarEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
