/*
 * Builds a full artist profile from a response in three parts. The artist fields sit under
 * "artist" and the deposit settings under "deposit". Services, hours and gallery are top-level
 * arrays, and each item goes through its own from. The profile also derives a display place and a
 * web page address.
 */
package com.draledex.app

import org.json.JSONObject

/** Full artist profile with services, opening hours, gallery and deposit settings. */
data class ArtistDetail(
    val slug: String,
    val name: String,
    val bio: String? = null,
    val city: String? = null,
    val state: String? = null,
    val avatar: String? = null,
    val url: String? = null,
    val whiteLabel: Boolean = false,
    val services: List<Service> = emptyList(),
    val hours: List<DayHours> = emptyList(),
    val gallery: List<Photo> = emptyList(),
    val depositCents: Int = 0,
    val depositEnabled: Boolean = false,
) {
    /**
     * Uses the same joining as the summary: null or blank parts are dropped, and the result is
     * empty when neither part is set.
     */
    val place: String
        get() = listOfNotNull(city, state).filter { it.isNotBlank() }.joinToString(", ")

    /** The artist's page on the web, built from the slug when no url is given. */
    val pageUrl: String
        get() = url ?: "https://studio-pages.example/$slug"

    companion object {
        fun from(o: JSONObject): ArtistDetail {
            // A missing artist object falls back to an empty JSONObject, so every artist field
            // takes its opt default (empty slug and name, false whiteLabel) instead of throwing.
            val a = o.optJSONObject("artist") ?: JSONObject()
            // Without a deposit object, depositCents is 0 and depositEnabled is false.
            val d = o.optJSONObject("deposit") ?: JSONObject()
            return ArtistDetail(
                slug = a.optString("slug"),
                name = a.optString("name"),
                bio = a.str("bio"),
                city = a.str("city"),
                state = a.str("state"),
                avatar = a.str("avatar"),
                url = a.str("url"),
                whiteLabel = a.optBoolean("whiteLabel"),
                services = o.optJSONArray("services").toList { Service.from(it) },
                hours = o.optJSONArray("hours").toList { DayHours.from(it) },
                gallery = o.optJSONArray("gallery").toList { Photo.from(it) },
                depositCents = d.optInt("amountCents"),
                depositEnabled = d.optBoolean("enabled"),
            )
        }
    }
}
