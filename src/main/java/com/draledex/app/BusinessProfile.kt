/*
 * Builds an immutable profile from one JSON object in a single pass. from reads each key with
 * org.json's opt getters, so absent keys never throw. Nested categories are handed to their own
 * from parser; business types and location types are plain keys. The constructor defaults only apply when the class is built
 * directly in code, because from always passes every field.
 */
package com.draledex.app

import org.json.JSONObject

/**
 * The artist's business profile, parsed from JSON. Missing string fields
 * become empty strings; palette and type fall back to "pink" and "solo".
 */
data class BusinessProfile(
    val name: String,
    val slug: String,
    val bio: String,
    val phone: String,
    val email: String,
    val address: String,
    val city: String,
    val state: String,
    val zipcode: String,
    val website: String,
    val instagram: String,
    val facebook: String,
    val tiktok: String,
    val url: String?,
    val palette: String = "pink",
    val type: String = "solo",
    val businessTypes: List<String> = emptyList(),
    val mainCategory: String = "",
    val categories: List<ProfileCategory> = emptyList(),
    val locationType: String = "",
    val locationTypes: List<String> = emptyList(),
    val avatar: String? = null,
    val cover: String? = null
) {
    companion object {
        /**
         * optString yields an empty string for a missing key. palette and type then use ifEmpty,
         * so a key that is present but empty also falls back; for example, a palette of "" becomes
         * "pink". url, avatar and cover are read through str instead and stay nullable.
         */
        fun from(o: JSONObject) = BusinessProfile(
            name = o.optString("name"),
            slug = o.optString("slug"),
            bio = o.optString("bio"),
            phone = o.optString("phone"),
            email = o.optString("email"),
            address = o.optString("address"),
            city = o.optString("city"),
            state = o.optString("state"),
            zipcode = o.optString("zipcode"),
            website = o.optString("website"),
            instagram = o.optString("instagram"),
            facebook = o.optString("facebook"),
            tiktok = o.optString("tiktok"),
            url = str(o, "url"),
            palette = o.optString("palette").ifEmpty { "pink" },
            type = o.optString("type").ifEmpty { "solo" },
            businessTypes = o.optJSONArray("businessTypes").strings(),
            mainCategory = o.optString("mainCategory"),
            categories = o.optJSONArray("categories").toList { ProfileCategory.from(it) },
            locationType = o.optString("locationType"),
            locationTypes = o.optJSONArray("locationTypes").strings(),
            avatar = str(o, "avatar"),
            cover = str(o, "cover")
        )
    }
}
