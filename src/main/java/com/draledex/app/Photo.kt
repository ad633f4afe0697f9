/*
 * Builds a Photo from JSON, where a missing id becomes 0.
 */
package com.draledex.app

import org.json.JSONObject

data class Photo(val id: Int, val thumb: String?, val full: String?) {
    companion object {
        fun from(o: JSONObject) = Photo(o.optInt("id"), o.str("thumb"), o.str("full"))
    }
}
