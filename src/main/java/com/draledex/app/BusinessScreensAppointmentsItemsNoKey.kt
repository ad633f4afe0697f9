/*
 * Key selector that returns null for every item it receives.
 */
package com.draledex.app

object BusinessScreensAppointmentsItemsNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
