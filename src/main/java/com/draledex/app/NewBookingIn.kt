/*
 * What the new-booking screen sends to create a booking (the services picked, who, when, the
 * client's contact) and what comes back: the new booking's id, or the clash that stopped it.
 */
package com.draledex.app

import org.json.JSONObject

/** One picked service with the length and price the form showed for it. */
data class ServiceChoice(val serviceId: Int, val durationMinutes: Int, val priceCents: Int)

/**
 * A booking made by the team. [staffId] null with [staffPick] "none" leaves it to anyone;
 * [whenIso] is yyyy-MM-ddTHH:mm:ss; [confirm] books even over a clash.
 */
data class NewBookingIn(
    val staffId: Int?,
    val services: List<ServiceChoice>,
    val customerName: String,
    val customerPhone: String,
    val customerEmail: String,
    val whenIso: String,
    val notes: String,
    val staffPick: String?,
    val confirm: Boolean,
)

/** The reply to a booking: its [id], or the [clash] message when another booking or blocked time holds the time. */
data class NewBookingOut(val id: Int, val clash: String?) {
    companion object {
        fun from(o: JSONObject) = NewBookingOut(o.optInt("id"), null)
    }
}
