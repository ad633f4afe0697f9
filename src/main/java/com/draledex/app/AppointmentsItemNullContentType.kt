/*
 * Content-type selector that returns null for every item it receives, so all rows share one type.
 */
package com.draledex.app

object AppointmentsItemNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
