/*
 * Parses a payload in which a missing "profile" object is read as empty and each "hours" entry
 * becomes OpeningHours.
 */
package com.draledex.app

import org.json.JSONObject

data class ProfilePayload(val profile: BusinessProfile, val hours: List<OpeningHours>) {
    companion object {
        fun from(o: JSONObject) = ProfilePayload(
            profile = BusinessProfile.from(o.optJSONObject("profile") ?: JSONObject()),
            hours = o.optJSONArray("hours").toList { OpeningHours.from(it) },
        )
    }
}
