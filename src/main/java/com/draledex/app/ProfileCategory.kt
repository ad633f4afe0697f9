/*
 * Builds a ProfileCategory from JSON, where missing fields become empty strings or false.
 */
package com.draledex.app

import org.json.JSONObject

data class ProfileCategory(val slug: String, val name: String, val on: Boolean) {
    companion object {
        fun from(o: JSONObject) = ProfileCategory(o.optString("slug"), o.optString("name"), o.optBoolean("on"))
    }
}
