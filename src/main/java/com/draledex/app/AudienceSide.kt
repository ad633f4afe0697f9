/*
 * Lists the two sides of the marketplace. Each side carries a stable key plus the title, card
 * heading, blurb, icon and signup account type shown for it.
 */
package com.draledex.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.ui.graphics.vector.ImageVector

/** Which side of the marketplace the person is on, used to pick signup type + copy. */
enum class AudienceSide(val key: String) {
    /**
     * The key differs from the signup type: PRO has key "pro" but signs up as "artist".
     */
    PRO("pro"),
    CLIENT("client"),
    ;

    /**
     * Every property here tests only for PRO, so any other entry gets the client wording and icon.
     */
    val title: String
        get() = if (this == PRO) "Artist or salon" else "I'm booking"

    val cardTitle: String
        get() = if (this == PRO) "I'm an artist or salon" else "I book appointments"

    val blurb: String
        get() = if (this == PRO) {
            "Take bookings, run your diary, get paid."
        } else {
            "Find a salon or artist and keep your appointments in one place."
        }

    val icon: ImageVector
        get() = if (this == PRO) Icons.Filled.Storefront else Icons.Filled.EventAvailable

    /** Account type used at signup for this side. */
    val signupType: String
        get() = if (this == PRO) "artist" else "customer"
}
