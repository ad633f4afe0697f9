/*
 * The values that CalendarApi's parsers build from kotlinx JSON elements: a month's booking dots,
 * the calendar meta, the online-booking policy with its weekly blocks, and the text of an element.
 */
package com.draledex.app

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** One day of a month overview and how many bookings it holds. */
data class CalendarMonthDot(val date: String, val bookings: Int)

/** Whether the calendar tab is on for a shop, and its public booking address. */
data class CalendarMeta(val calendarEnabled: Boolean, val bookingUrl: String)

/** The online-booking limits and the weekly blocked times. */
data class BookingPolicy(
    val bufferMinutes: Int,
    val minNoticeHours: Int,
    val maxAdvanceDays: Int,
    val blocks: List<RecurringBlock>,
)

/** A time blocked every week on [weekday] (0 = Sunday). */
data class RecurringBlock(val id: Int, val weekday: Int, val fromTime: String, val toTime: String, val reason: String)

/** The element's text: a string's content, a number or flag as written; absent or null gives "". */
fun JsonElement?.str(): String = (this as? JsonPrimitive)?.contentOrNull ?: ""
