/*
 * The price a shop quoted for a booking that waits on one (a custom piece, say): the client pays
 * it through the booking's pay link or cancels.
 */
package com.draledex.app

import org.json.JSONObject

/** A quoted price, in cents. */
data class Quote(val proposedCents: Int) {
    companion object {
        fun from(o: JSONObject) = Quote(o.optInt("proposedCents"))
    }
}
