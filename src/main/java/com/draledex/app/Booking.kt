/*
 * Builds an immutable Booking from one API JSON object and flattens the nested customer and artist
 * objects into top-level fields. Missing integers become 0 and missing flags become false, so
 * those fields are never null.
 */
package com.draledex.app

import org.json.JSONObject

/** A booking row parsed from the API. */
data class Booking(
    val id: Int,
    val service: String? = null,
    val priceCents: Int = 0,
    val minutes: Int = 0,
    val customerName: String? = null,
    val when_: String? = null,
    val status: String = "pending",
    val artistName: String? = null,
    val artistSlug: String? = null,
    val depositCents: Int = 0,
    val depositPaid: Boolean = false,
    val payUrl: String? = null,
    val at: String? = null,
    val clientConfirmed: Boolean = false,
    val canConfirm: Boolean = false,
    val canMove: Boolean = false,
    val cardOnFile: Boolean = false,
    val feeChargedCents: Int = 0,
    val feeDue: FeeDue? = null,
    val customerEmail: String? = null,
    val customerPhone: String? = null,
    val staffId: Int = 0,
    val staffName: String? = null,
    val internalNote: String? = null,
    val quote: Quote? = null,
    val clientNotes: String? = null,
    val shortRef: String? = null,
    val source: String? = null,
    val upcoming: Boolean = false,
    val shopName: String? = null,
    val reference: String? = null,
    /** The length as the detail shows it ("1 h 30 min"), or null when unknown. */
    val duration: String? = null,
) {
    /**
     * Runs priceCents through money each time it is read. Nothing is cached.
     */
    val price get() = money(priceCents)

    /** True when the client has confirmed or can still confirm or move the booking. */
    val hasClientActions get() = clientConfirmed || canConfirm || canMove

    /** Entered by the shop (a walk-in or a call) rather than booked by the client. */
    val isManual get() = source == "manual"

    companion object {
        fun from(o: JSONObject): Booking {
            // When customer or artist is absent, optJSONObject gives null, so the name, email,
            // phone and slug fields stay null.
            val customer = o.optJSONObject("customer")
            val artist = o.optJSONObject("artist")
            // Arguments are positional and must follow the constructor's order. Status falls back
            // to pending only when the key is missing. feeDue stays null unless the JSON has a
            // feeDue object.
            return Booking(
                o.optInt("id"), o.str("service"), o.optInt("priceCents"), o.optInt("minutes"),
                customer?.str("name"), o.str("when"), o.optString("status", "pending"),
                artist?.str("name"), artist?.str("slug"), o.optInt("depositCents"),
                o.optBoolean("depositPaid"), o.str("payUrl"), o.str("at"),
                o.optBoolean("clientConfirmed"), o.optBoolean("canConfirm"), o.optBoolean("canMove"),
                o.optBoolean("cardOnFile"), o.optInt("feeChargedCents"),
                o.optJSONObject("feeDue")?.let { FeeDue(it.optInt("cents"), it.optString("label"), it.optString("agreedWording")) },
                customer?.str("email"), customer?.str("phone"), o.optInt("staffId"), o.str("staffName"), o.str("internalNote"),
                o.optJSONObject("quote")?.let { Quote.from(it) }, o.str("clientNotes"), o.str("shortRef"), o.str("source"),
                o.optBoolean("upcoming"), o.str("shopName"), o.str("reference"), o.str("duration"),
            )
        }
    }
}
