/*
 * Escaping for the JSON bodies that CalendarApi writes out by hand.
 */
package com.draledex.app

import org.json.JSONObject

/** Helpers for values put into hand-written JSON. */
object NotifLinkStore {
    /** [s] escaped to stand between a JSON string's quotes; null gives an empty string. */
    fun uuidEsc(s: String?): String = JSONObject.quote(s ?: "").let { it.substring(1, it.length - 1) }
}
