/*
 * Builds a packages payload from a JSON object, mapping its arrays to package and service lists
 * and reading scalar settings with fallbacks for absent keys.
 */
package com.draledex.app

import org.json.JSONObject

data class PackagesPayload(
    val packages: List<OwnerPackage>,
    val services: List<PackageMenuItem>,
    val takesCards: Boolean,
    val maxPhotos: Int,
    val savedId: Int,
) {
    companion object {
        /**
         * Absent keys never throw: maxPhotos falls back to 6, and takesCards and savedId to false
         * and 0.
         */
        fun from(o: JSONObject): PackagesPayload = PackagesPayload(
            packages = toList(o.optJSONArray("packages")) { OwnerPackage.from(it) },
            services = toList(o.optJSONArray("services")) {
                // Missing service fields become zero or false instead of failing the whole parse.
                PackageMenuItem(it.optInt("id"), it.optString("name"), it.optInt("priceCents"),
                    it.optInt("minutes"), it.optBoolean("isAddOn"))
            },
            takesCards = o.optBoolean("takesCards"),
            maxPhotos = o.optInt("maxPhotos", 6),
            savedId = o.optInt("savedId"),
        )
    }
}
