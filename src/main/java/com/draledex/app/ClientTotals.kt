/*
 * Aggregate client counts read from JSON; repeats comes from key "repeat", and a null object gives
 * all zeros.
 */
package com.draledex.app

import org.json.JSONObject

data class ClientTotals(val people: Int, val repeats: Int, val upcoming: Int, val visits: Int) {
    companion object {
        fun from(o: JSONObject?) = ClientTotals(
            o?.optInt("people") ?: 0, o?.optInt("repeat") ?: 0,
            o?.optInt("upcoming") ?: 0, o?.optInt("visits") ?: 0)
    }
}
