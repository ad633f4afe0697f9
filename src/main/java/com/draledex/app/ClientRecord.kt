/*
 * Holds one client's full record, built by from() out of a JSON object. Missing keys become empty
 * strings or zero, so a partial object still yields a record instead of throwing.
 */
package com.draledex.app

import org.json.JSONObject

data class ClientRecord(
    val name: String, val email: String, val phone: String,
    val visits: Int, val completed: Int, val noShows: Int, val cancelled: Int,
    val spentCents: Int, val lastVisit: String, val nextVisit: String,
    val strikes: Int,
) {
    /**
     * Formatted by money() from the cent count each time it is read, so it always matches
     * spentCents.
     */
    val spent: String get() = money(spentCents)

    companion object {
        fun from(o: JSONObject) = ClientRecord(
            name = o.optString("name"), email = o.optString("email"), phone = o.optString("phone"),
            visits = o.optInt("visits"), completed = o.optInt("completed"),
            noShows = o.optInt("noShows"), cancelled = o.optInt("cancelled"),
            spentCents = o.optInt("spentCents"), lastVisit = o.optString("lastVisit"),
            nextVisit = o.optString("nextVisit"), strikes = o.optInt("strikes"))
    }
}
