/*
 * Parses an owner's package JSON into a value holding prices in cents, duration, service and photo
 * lists, and active and bookable flags.
 */
package com.draledex.app

import org.json.JSONObject

data class OwnerPackage(
    val id: Int, val name: String, val details: String, val priceCents: Int, val valueCents: Int,
    val saveCents: Int, val minutes: Int, val services: List<String>, val photos: List<String>,
    val active: Boolean, val bookable: Boolean, val serviceIds: List<Int>, val photoItems: List<PackagePhoto>,
) {
    companion object {
        fun from(o: JSONObject): OwnerPackage {
            // serviceIds is read index by index with optInt, so a missing array gives an empty
            // list and a non-numeric entry becomes 0.
            val ids = o.optJSONArray("serviceIds")
            // active and bookable default to true when their keys are absent, while the other
            // numbers default to 0 and the strings to empty.
            return OwnerPackage(
                id=o.optInt("id"), name=o.optString("name"), details=o.optString("details"),
                priceCents=o.optInt("priceCents"), valueCents=o.optInt("valueCents"), saveCents=o.optInt("saveCents"),
                minutes=o.optInt("minutes"), services=o.optJSONArray("services").strings(), photos=o.optJSONArray("photos").strings(),
                active=o.optBoolean("active", true), bookable=o.optBoolean("bookable", true),
                serviceIds=ids?.let { (0 until it.length()).map { i -> it.optInt(i) } } ?: emptyList(),
                photoItems=o.optJSONArray("photoItems").toList { PackagePhoto(it.optInt("id"), it.optString("url")) },
            )
        }
    }
}
