/*
 * Builds the charge picture for one booking from a JSON object, mapping each field by key and
 * nesting a parsed Booking and a list of unmatched card payments. Missing numbers read as 0 and
 * missing flags as false, so an absent field looks the same as an explicit zero or no.
 */
package com.draledex.app

import org.json.JSONObject

/**
 * The charge picture for one booking: what it costs, what's been paid,
 * what's owed, and which path (charge / ask / nothing) is open, with the
 * reason when it isn't.
 */
data class ChargeState(
    val priceCents: Int,
    val paidCents: Int,
    val dueCents: Int,
    val cardLast4: String?,
    val canCharge: Boolean,   // a card is on file
    val canAskForCard: Boolean, // no card yet, but one can be asked for
    val cardPaymentsOn: Boolean, // payments turned on at all?
    val message: String?,      // reason when not chargeable
    val link: String?,
    val booking: Booking?,
    val unmatched: List<UnmatchedCard> = emptyList(), // card payments not matched to a booking
    val depositCents: Int = 0, // the deposit already kept, part of paidCents
    val feeDueCents: Int = 0,  // a missed-deadline fee that is part of dueCents
    val cardId: String? = null, // the card on file, even one that can't be charged here
) {
    companion object {
        /**
         * Each unmatched entry is read field by field into an UnmatchedCard, with the JSON key
         * "when" filling when_. The booking is set only when "booking" holds an object;
         * otherwise it stays null.
         */
        fun from(o: JSONObject) = ChargeState(
            priceCents = o.optInt("priceCents"),
            paidCents = o.optInt("paidCents"),
            dueCents = o.optInt("dueCents"),
            cardLast4 = str(o, "cardLast4"),
            canCharge = o.optBoolean("canCharge"),
            canAskForCard = o.optBoolean("canAskForCard"),
            cardPaymentsOn = o.optBoolean("cardPaymentsOn"),
            message = str(o, "message"),
            link = str(o, "link"),
            booking = o.optJSONObject("booking")?.let { Booking.from(it) },
            unmatched = o.optJSONArray("unmatched").toList { u ->
                UnmatchedCard(
                    id = u.optString("id"),
                    cents = u.optInt("cents"),
                    when_ = u.optString("when"),
                    card = u.optString("card"),
                )
            },
            depositCents = o.optInt("depositCents"),
            feeDueCents = o.optInt("feeDueCents"),
            cardId = str(o, "cardId"),
        )
    }
}
