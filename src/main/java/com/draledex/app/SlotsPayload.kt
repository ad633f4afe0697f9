/*
 * Turns a JSON object into slot data: a missing "closed" reads as false, each "slots" entry goes
 * through BookSlot.from, and "message" is optional.
 */
package com.draledex.app

import org.json.JSONObject

data class SlotsPayload(
    val closed: Boolean,
    val slots: List<BookSlot>,
    val message: String? = null,
) {
    companion object {
        fun from(o: JSONObject): SlotsPayload {
            return SlotsPayload(
                closed = o.optBoolean("closed"),
                slots = toList(o.optJSONArray("slots")) { BookSlot.from(it) },
                message = str(o, "message"),
            )
        }
    }
}
