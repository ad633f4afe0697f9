/*
 * Reads a client's profile and visit history from one JSON object into a ClientDetail.
 */
package com.draledex.app

import org.json.JSONObject

/** A client's profile plus their visit history. */
data class ClientDetail(val client: ClientRecord, val history: List<ClientVisit>) {
    /**
     * Each history entry is parsed by ClientVisit.from, keeping the array's order.
     */
    companion object {
        /** Parse from JSON; a missing client object parses as an empty one. */
        fun from(o: JSONObject) = ClientDetail(
            client = ClientRecord.from(o.optJSONObject("client") ?: JSONObject()),
            history = o.optJSONArray("history").toList { ClientVisit.from(it) },
        )
    }
}
