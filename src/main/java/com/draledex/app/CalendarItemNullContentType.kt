package com.draledex.app

/**
 * Returns null for any item, so every item shares one content type.
 */
object CalendarItemNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
