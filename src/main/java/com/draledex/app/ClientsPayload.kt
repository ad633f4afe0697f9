/*
 * Builds a ClientsPayload from a JSON object by passing each client, each group and the totals
 * object to their own parsers.
 */
package com.draledex.app

import org.json.JSONObject

data class ClientsPayload(
    val clients: List<ClientSummary>,
    val totals: ClientTotals,
    val groups: List<ClientGroup> = emptyList(),
) {
    companion object {
        /**
         * optJSONArray and optJSONObject return null for a missing or mistyped key, so the parsers
         * can receive null instead of this call throwing.
         */
        fun from(o: JSONObject) = ClientsPayload(
            clients = o.optJSONArray("clients").toList { ClientSummary.from(it) },
            totals = ClientTotals.from(o.optJSONObject("totals")),
            groups = o.optJSONArray("groups").toList { ClientGroup.from(it) },
        )
    }
}
