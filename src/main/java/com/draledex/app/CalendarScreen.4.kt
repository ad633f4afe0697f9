/*
 * Wraps the calendar backend calls and provides a dialog for blocking time. CalendarApi builds
 * each request in one of two ways: as a hand-written JSON string passed to SanityApi.function,
 * whose lambda turns the reply into CalendarDay, CalendarMeta, BookingPolicy and similar values,
 * or as a key/value builder passed to SanityApi.rpc. Most parsers are lenient: entries that are
 * not objects are skipped, and missing or mistyped fields fall back to defaults instead of
 * failing. BlockTimeDialog keeps its form in remembered state and validates the times locally. It
 * then calls CalendarApi.blockTime from a coroutine, reporting success through onSaved and failure
 * inline.
 */
package com.draledex.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * Calendar data calls: bookings per day and month, blocked times,
 * booking meta and the online-booking policy.
 */
object CalendarApi {

    /** Day detail (fetch_calendar_day): {hours, staff, days[]}. */
    suspend fun fetchDay(shopId: String?, date: String): CalendarDay =
        SanityApi.function(
            "fetch_calendar_day",
            """{"p_shop_id":"${NotifLinkStore.uuidEsc(shopId)}","p_date":"${NotifLinkStore.uuidEsc(date)}"}""",
        ) { CalendarDay.fromJson(it) }

    /** Month overview (fetch_calendar_month): [{date, bookings}]. */
    suspend fun fetchMonth(shopId: String?, yearMonth: String): List<CalendarMonthDot> {
        // The body is a raw JSON string built by concatenation, with both values passed through
        // NotifLinkStore.uuidEsc before being put inside quotes; the trailing comma in the first
        // literal is what joins the two pieces into one object.
        val body = """{"p_shop_id":"${NotifLinkStore.uuidEsc(shopId)}",""" +
            """"p_month":"${NotifLinkStore.uuidEsc(yearMonth)}"}"""
        // The reply is read as an array. An element that is not an object is dropped by
        // mapNotNull, and a missing or non-integer bookings value counts as 0, so an entry
        // carrying only a date still yields a dot with zero bookings.
        return SanityApi.function("fetch_calendar_month", body) { el ->
            el.jsonArray.mapNotNull { d ->
                val o = d as? JsonObject ?: return@mapNotNull null
                CalendarMonthDot(
                    date = o["date"].str(),
                    bookings = (o["bookings"] as? JsonPrimitive)?.intOrNull ?: 0,
                )
            }
        }
    }

    /** One-off block or weekly recurring block. */
    suspend fun blockTime(
        shopId: String?, date: String, staffId: Int, fromTime: String, toTime: String,
        title: String, recurring: Boolean = false, weekday: Int? = null,
    ) = SanityApi.rpc("rpc_block_time") {
        put("p_shop_id", shopId)
        put("p_date", date)
        put("p_staff_id", staffId)
        put("p_from_time", fromTime)
        put("p_to_time", toTime)
        put("p_title", title)
        put("p_recurring", recurring)
        // p_weekday is added only when a weekday is given, so callers that leave it out, such as
        // BlockTimeDialog, send no such key at all.
        if (weekday != null) put("p_weekday", weekday)
    }

    suspend fun removeBlock(id: Int) =
        SanityApi.rpc("rpc_remove_block") { put("p_id", id) }

    /** Calendar-tab eligibility and public booking URL (fetch_booking_meta). */
    suspend fun fetchMeta(shopId: String?, shopName: String): CalendarMeta =
        SanityApi.function(
            "fetch_booking_meta",
            """{"p_shop_id":"${NotifLinkStore.uuidEsc(shopId)}","p_shop_name":"${NotifLinkStore.uuidEsc(shopName)}"}""",
        ) { el ->
            val m = el.jsonObject
            // A missing or non-boolean calendar_enabled is read as true, so the calendar stays
            // enabled unless the reply carries false.
            CalendarMeta(
            calendarEnabled = (m["calendar_enabled"] as? JsonPrimitive)?.booleanOrNull ?: true,
            bookingUrl = m["booking_url"].str(),
            )
        }

    /** {staff: [{id, name}], hours: {open, close, days}} */
    suspend fun fetchTeam(shopId: String?): List<BookableStaff> {
        // Reuses fetch_booking_meta with an empty shop name and no parsing lambda, so the result
        // is the raw JSON element; only its staff array is read, and calendar_enabled and
        // booking_url are ignored.
        val meta = SanityApi.function(
            "fetch_booking_meta",
            """{"p_shop_id":"${NotifLinkStore.uuidEsc(shopId)}","p_shop_name":""}""",
        )
        // A missing or non-array staff field gives an empty list, and an id that is absent or not
        // an integer becomes 0. Unlike the other parsers here, each entry is cast with jsonObject,
        // which throws for a non-object entry instead of skipping it.
        return (meta.jsonObject["staff"] as? JsonArray)?.map { s ->
            val o = s.jsonObject
            BookableStaff(
                id = (o["id"] as? JsonPrimitive)?.intOrNull ?: 0,
                name = o["name"].str(),
            )
        } ?: emptyList()
    }

    // --- Online-booking policy ---

    /** fetch_booking_policy: {buffer_minutes, min_notice_hours,
     *  max_advance_days, blocks[{id,weekday,from_time,to_time,reason}]}. */
    suspend fun fetchPolicy(shopId: String?): BookingPolicy =
        SanityApi.function(
            "fetch_booking_policy",
            """{"p_shop_id":"${NotifLinkStore.uuidEsc(shopId)}"}""",
        ) { el ->
            val m = el.jsonObject
            // Absent or non-integer limits fall back to 0 minutes of buffer, 0 hours of notice and
            // 60 days of advance booking; an absent blocks array becomes an empty list.
            BookingPolicy(
                bufferMinutes = (m["buffer_minutes"] as? JsonPrimitive)?.intOrNull ?: 0,
                minNoticeHours = (m["min_notice_hours"] as? JsonPrimitive)?.intOrNull ?: 0,
                maxAdvanceDays = (m["max_advance_days"] as? JsonPrimitive)?.intOrNull ?: 60,
                blocks = (m["blocks"] as? JsonArray)?.mapNotNull { b ->
                    (b as? JsonObject)?.let {
                        // Non-object block entries are skipped. A missing weekday becomes 0, and
                        // missing times or reason take whatever str() yields for an absent value.
                        RecurringBlock(
                            id = (it["id"] as? JsonPrimitive)?.intOrNull ?: 0,
                            weekday = (it["weekday"] as? JsonPrimitive)?.intOrNull ?: 0,
                            fromTime = it["from_time"].str(),
                            toTime = it["to_time"].str(),
                            reason = it["reason"].str(),
                        )
                    }
                }.orEmpty(),
            )
        }

    /** rpc_set_booking_policy: buffer, notice and advance limits. */
    suspend fun setPolicy(shopId: String?, p: BookingPolicy) =
        SanityApi.rpc("rpc_set_booking_policy") {
            // Only the three numeric limits are sent; p.blocks is not part of this call and
            // changes only through addBlock and removeRecurringBlock.
            put("p_shop_id", shopId)
            put("p_buffer_minutes", p.bufferMinutes)
            put("p_min_notice_hours", p.minNoticeHours)
            put("p_max_advance_days", p.maxAdvanceDays)
        }

    /**
     * This weekly block is keyed by weekday alone, with no date, unlike blockTime, which always
     * sends a date.
     */
    suspend fun addBlock(shopId: String?, weekday: Int, fromTime: String, toTime: String, reason: String) =
        SanityApi.rpc("rpc_add_recurring_block") {
            put("p_shop_id", shopId)
            put("p_weekday", weekday)
            put("p_from_time", fromTime)
            put("p_to_time", toTime)
            put("p_reason", reason)
        }

    /**
     * Removal sends the shop id as well as the block id, whereas removeBlock sends only the id.
     */
    suspend fun removeRecurringBlock(shopId: String?, id: Int) =
        SanityApi.rpc("rpc_remove_recurring_block") {
            put("p_shop_id", shopId)
            put("p_id", id)
        }
}

/** Dialog that blocks a time range (or the whole day) on [date], once or every week. */
@Composable
private fun BlockTimeDialog(
    date: String,
    team: List<BookableStaff>,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    // The scope is tied to the dialog's composition, so a save still running when the dialog
    // leaves composition is cancelled.
    val scope = rememberCoroutineScope()
    // From and To start at 12:00 and 13:00, a valid one-hour range, so Block is enabled as soon as
    // the dialog opens.
    var from by remember { mutableStateOf("12:00") }
    var to by remember { mutableStateOf("13:00") }
    var title by remember { mutableStateOf("") }
    var allDay by remember { mutableStateOf(false) }
    var recurring by remember { mutableStateOf(false) }
    // 0 blocks the whole shop, otherwise a single staff member.
    var staffId by remember { mutableIntStateOf(0) }
    // busy disables the Block button while a save runs, so one tap cannot send twice; error holds
    // the message from the last failed save.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // HH:mm, 24-hour; zero-padded so string order is time order.
    val timeRe = Regex("^([01]\\d|2[0-3]):[0-5]\\d$")
    // Zero-padded HH:mm strings compare in time order, so from < to works as a time check. For
    // example, 09:30 to 13:00 passes, 9:30 fails the pattern, and 13:00 to 13:00 fails because the
    // range must not be empty. All day skips these checks.
    val timesOk = allDay ||
        (timeRe.matches(from) && timeRe.matches(to) && from < to)

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    scope.launch {
                        // Clearing error first means a message from an earlier failed attempt
                        // disappears as soon as the user retries.
                        busy = true
                        error = null
                        try {
                            // All day is sent as 00:00 to 23:59, and whatever sits in the hidden
                            // From and To fields is ignored; no weekday is passed.
                            CalendarApi.blockTime(
                                shopId = null,
                                date = date,
                                staffId = staffId,
                                fromTime = if (allDay) "00:00" else from,
                                toTime = if (allDay) "23:59" else to,
                                title = title,
                                recurring = recurring,
                            )
                            // onSaved runs only after blockTime returns without throwing. A failed
                            // save calls neither onSaved nor onDismiss and shows the error
                            // instead.
                            onSaved()
                        } catch (e: Exception) {
                            // An exception without a message falls back to the generic text.
                            error = e.message ?: "Couldn't block this time."
                        } finally {
                            // Resetting busy in finally re-enables the button after both success
                            // and failure.
                            busy = false
                        }
                    }
                },
                enabled = timesOk && !busy,
            ) { Text(if (busy) "Saving…" else "Block") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Block time") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = allDay,
                        onCheckedChange = { allDay = it },
                        colors = CheckboxDefaults.colors(checkedColor = MFA.brand),
                    )
                    Text("All day", color = MFA.ink, fontSize = 14.sp)
                }
                // Checking All day hides the time fields but keeps their values, so unchecking it
                // brings back the earlier range.
                if (!allDay) {
                    Field("From", from, { from = it }, keyboardType = KeyboardType.Number)
                    Field("To", to, { to = it }, keyboardType = KeyboardType.Number)
                }
                Field("Reason (optional)", title, { title = it })
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = recurring,
                        onCheckedChange = { recurring = it },
                        colors = CheckboxDefaults.colors(checkedColor = MFA.brand),
                    )
                    Text("Repeat every week", color = MFA.ink, fontSize = 14.sp)
                }
                Text(
                    if (recurring) "Blocks this weekday from now on, not just this date."
                    else "Blocks only $date.",
                    color = MFA.inkMuted,
                    fontSize = 11.sp,
                )
                // The staff picker appears only when the team has more than one member; otherwise
                // staffId stays 0 and the block covers the whole shop.
                if (team.size > 1) {
                    Text("Who", color = MFA.ink2, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Chip("Whole shop", staffId == 0, { staffId = 0 })
                        for (staff in team) {
                            Chip(staff.name, staffId == staff.id, { staffId = staff.id })
                        }
                    }
                }
                // Banner receives the message from the last failed save, or null before any
                // failure and once a retry starts.
                Banner(error)
            }
        },
        containerColor = MFA.card,
    )
}
