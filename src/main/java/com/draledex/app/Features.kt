/*
 * Parses plan features from JSON. Absent flags read as false through optBoolean, and the photo and
 * staff limits are read with intOrNull into nullable fields.
 */
package com.draledex.app

import org.json.JSONObject

// What the current plan unlocks for this business, as the backend reports it.
data class Features(
    val deposits: Boolean = false,
    val whiteLabel: Boolean = false,
    val maxPhotos: Int? = null,
    val maxStaff: Int? = null
) {
    companion object {
        fun from(o: JSONObject) = Features(
            deposits = o.optBoolean("deposits"),
            whiteLabel = o.optBoolean("whiteLabel"),
            maxPhotos = o.intOrNull("maxPhotos"),
            maxStaff = o.intOrNull("maxStaff")
        )
    }
}
