/*
 * Looks up the entry at an index and returns its content type.
 */
package com.draledex.app

class CalendarItemContentType(
    private val contentType: (CalendarEntry) -> Any?,
    private val items: List<CalendarEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
