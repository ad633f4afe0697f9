/*
 * Builds a BookPackage from one JSON package entry, as BookInfo.from does for each element of the
 * packages array.
 */
package com.draledex.app

import org.json.JSONObject

/** A bookable package — several services bundled at a set price. */
data class BookPackage(
    val id: Int,
    val name: String,
    val details: String,
    val priceCents: Int,
    val valueCents: Int,
    val saveCents: Int,
    val minutes: Int, // total duration
    val services: List<String>, // bundled service names
    val photos: List<String>, // photo URLs
    val photosFull: List<String>, // full-size photo URLs
    val paidUpfront: Boolean,
    val chargeCents: Int,
) {
    companion object {
        /**
         * Absent numbers read as 0, absent strings as empty and an absent paidUpfront as false,
         * through the org.json opt defaults. priceCents, valueCents, saveCents and chargeCents are
         * each taken as sent and never derived from one another.
         */
        fun from(o: JSONObject) = BookPackage(
            o.optInt("id"),
            o.optString("name"),
            o.optString("details"),
            o.optInt("priceCents"),
            o.optInt("valueCents"),
            o.optInt("saveCents"),
            o.optInt("minutes"),
            o.optJSONArray("services").strings(),
            o.optJSONArray("photos").strings(),
            o.optJSONArray("photosFull").strings(),
            o.optBoolean("paidUpfront"),
            o.optInt("chargeCents"),
        )
    }
}
