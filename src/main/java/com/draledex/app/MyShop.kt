/*
 * Turns a shop JSON object into a MyShop, turning blank optional fields into null.
 */
package com.draledex.app

import org.json.JSONObject

data class MyShop(
    val id: Int, val slug: String, val name: String, val image: String?,
    val quarter: String, val isSalon: Boolean, val messages: Boolean,
    val nextAt: String?, val nextWhen: String
) {
    companion object {
        /**
         * A missing id becomes 0 and a missing isSalon false, messages defaults to true, quarter
         * comes from the "where" key, and an empty image or nextAt becomes null.
         */
        fun from(o: JSONObject) = MyShop(
            id = o.optInt("id"),
            slug = o.optString("slug"),
            name = o.optString("name"),
            image = o.optString("image").takeIf { it.isNotEmpty() },
            quarter = o.optString("where"),
            isSalon = o.optBoolean("isSalon"),
            messages = o.optBoolean("messages", true),
            nextAt = o.optString("nextAt").takeIf { it.isNotEmpty() },
            nextWhen = o.optString("nextWhen")
        )
    }
}
