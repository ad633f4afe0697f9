/*
 * One client visit parsed from JSON; when_ is filled from key "when", and missing fields become
 * zero or empty.
 */
package com.draledex.app

import org.json.JSONObject

data class ClientVisit(
    val id: Int, val service: String, val when_: String, val status: String, val priceCents: Int,
) {
    companion object {
        fun from(o: JSONObject) = ClientVisit(o.optInt("id"), o.optString("service"),
            o.optString("when"), o.optString("status"), o.optInt("priceCents"))
    }
}
