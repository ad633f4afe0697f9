/*
 * Parses the waitlist response by mapping each object in the "waiting" array through
 * MyWaitlistEntry.from and reading the message through str.
 */
package com.draledex.app

import org.json.JSONObject

/** Your waitlist rows, plus a "message" that is empty when the server sends none. */
data class MyWaitlist(val waiting: List<MyWaitlistEntry>, val message: String) {
    companion object {
        fun from(o: JSONObject) = MyWaitlist(
            waiting = o.optJSONArray("waiting").toList { MyWaitlistEntry.from(it) },
            message = str(o, "message") ?: ""
        )
    }
}
