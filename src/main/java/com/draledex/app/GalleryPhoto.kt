/*
 * Parses one gallery photo, where the caption falls back to empty text when the JSON lacks it.
 */
package com.draledex.app

import org.json.JSONObject

data class GalleryPhoto(val id: Int, val thumb: String?, val full: String?, val caption: String = "") {
    companion object { fun from(o: JSONObject) = GalleryPhoto(o.optInt("id"), o.str("thumb"), o.str("full"), o.optString("caption")) }
}
