/*
 * Parses a photo gallery listing along with its cap, used and left counts, each of which is 0 when
 * absent.
 */
package com.draledex.app

import org.json.JSONObject

data class GalleryPayload(val photos: List<GalleryPhoto>, val cap: Int, val used: Int, val left: Int) {
    companion object { fun from(o: JSONObject) = GalleryPayload(o.optJSONArray("photos").toList { GalleryPhoto.from(it) }, o.optInt("cap"), o.optInt("used"), o.optInt("left")) }
}
