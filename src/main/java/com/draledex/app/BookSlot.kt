/*
 * Parses one time slot's timestamp string and display label from JSON.
 */
package com.draledex.app

import org.json.JSONObject

data class BookSlot(val at: String, val label: String) {
    companion object {
        fun from(o: JSONObject) = BookSlot(o.optString("at"), o.optString("label"))
    }
}
