/*
 * Shows one day of the studio calendar: a header for moving between days, an optional month grid,
 * staff filter chips, and a list holding a day summary, blocked times and bookings. The caller
 * owns the selected date and is told of changes through onDate, so every date change comes back in
 * as a new date and recomposes this pane. Two effects watch the date, the selected staff and
 * reloadKey, fetching the day and the month separately from Api. The block-time dialog and the
 * unblock confirmation both end by fetching the day again so the list shows the change.
 */
/*
 * Provides the calendar pane's helpers: a suspend loader that writes into caller-owned Compose
 * state holders for the busy flag, day data and error text; wrappers that launch it in a given
 * coroutine scope; day-step and grid-toggle callbacks; and two pill-shaped text buttons. Because
 * state arrives as MutableState objects, composables reading them recompose when the loader
 * writes.
 */
/*
 * Draws one calendar booking as a clickable card row: a time column, a coloured bar, customer and
 * service details with booking warnings, then a status badge.
 */
/*
 * Wraps the calendar backend calls and provides a dialog for blocking time. CalendarApi builds
 * each request in one of two ways: as a hand-written JSON string passed to Api.function,
 * whose lambda turns the reply into CalendarDay, CalendarMeta, BookingPolicy and similar values,
 * or as a key/value builder passed to Api.rpc. Most parsers are lenient: entries that are
 * not objects are skipped, and missing or mistyped fields fall back to defaults instead of
 * failing. BlockTimeDialog keeps its form in remembered state and validates the times locally. It
 * then calls CalendarApi.blockTime from a coroutine, reporting success through onSaved and failure
 * inline.
 */
/*
 * Calendar-backed helpers: shiftIso parses, moves by whole days, then formats through isoOf.
 */
/*
 * Draws a month calendar grid whose selection, day counts and navigation all pass through ISO
 * "yyyy-MM-dd" strings. MonthGrid parses the selected date, lays the month out against the
 * locale's first day of week, and reports every tap back through onPick as an ISO date. The arrow
 * helpers build the 1st of the neighbouring month, so the caller changes the shown month just by
 * changing selected. Each cell asks count and hasWarning for its own ISO date.
 */
package com.draledex.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.json.JSONObject

/**
 * The caller owns date and the showBlocking flag; raising reloadKey forces both the day and the
 * month to be fetched again, and onOpen is handed straight to each BookingRow.
 */
@Composable
fun CalendarPane(
    session: SessionViewModel, date: String, onDate: (String) -> Unit,
    reloadKey: Int, showBlocking: Boolean, onBlockingDone: () -> Unit, onOpen: (Int) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Saved across recreation, unlike the day and month below, which are simply fetched again by
    // the effects; 0 is also the id the Everyone chip sets.
    var staffId by rememberSaveable { mutableIntStateOf(0) }   // 0 = everyone
    var day by remember { mutableStateOf<CalendarDay?>(null) }
    var month by remember { mutableStateOf<CalendarMonth?>(null) }
    // Month grid visibility is read from the saved preference.
    val ctx = LocalContext.current
    // The preference is read once, when this state is first created; after that the toggle in the
    // header keeps the state and the preference in step.
    var showGrid by remember { mutableStateOf(BookViewPref.grid(ctx)) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // False while session.me is null, so no unblock actions show until the signed-in user is
    // known.
    val canBook = session.me?.isOwner == true || session.me?.isReception == true
    // Pending unblock awaiting a confirmation tap.
    var confirmUnblock by remember { mutableStateOf<CalendarBlock?>(null) }

    // A failed fetch leaves the previous day in place, so the list stays on screen and the error
    // text only shows when no day has loaded yet.
    suspend fun load() {
        loading = true; error = null
        runCatching { Api.calendarDay(date, staffId) }
            .onSuccess { day = it }
            .onFailure { error = "Couldn't load this day." }
        loading = false
    }

    // Reload day + month when the date, staff or reload key changes.
    LaunchedEffect(date, staffId, reloadKey) { load() }
    // Keyed on the first seven characters, the year-month part of a yyyy-MM-dd date, so stepping
    // between days of the same month does not fetch the month again; a failure leaves month null
    // and the grid shows zero counts.
    LaunchedEffect(date.take(7), staffId, reloadKey) {
        month = runCatching { Api.calendarMonth(date.take(7), staffId) }.getOrNull()
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // Header: step · label · step · Today · month.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = MFA.pad),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // shiftIso returns the new date string, and the caller feeds it back in as date, which
            // starts the effects above.
            StepButton("‹") { onDate(shiftIso(date, -1)) }
            Text(
                day?.label ?: date,
                color = MFA.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center, modifier = Modifier.weight(1f),
            )
            // Forward one day, the mirror of the back step.
            StepButton("›") { onDate(shiftIso(date, 1)) }
            Text("Today", color = MFA.brand, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable { onDate(isoToday()) }.padding(6.dp))
            Text(
                if (showGrid) "Hide" else "Month",
                color = MFA.ink2, fontSize = 13.sp,
                modifier = Modifier.clickable {
                    // The flag is flipped first so the value written to the preference is the new
                    // one.
                    showGrid = !showGrid; BookViewPref.writeGrid(ctx, showGrid)
                }.padding(6.dp),
            )
        }
        if (showGrid) {
            Spacer(Modifier.height(6.dp))
            Box(modifier = Modifier.padding(horizontal = MFA.pad)) {
            // Until the month has loaded, every day reports a count of 0 and nothing pending.
            MonthGrid(
                selected = date, onPick = onDate,
                count = { month?.count(it) ?: 0 },
                hasWarning = { (month?.pending(it) ?: 0) > 0 },
                highlightedDays = month?.closedDays ?: emptySet(),
            )
            }
        }

        // Team chips: Everyone + each bookable staff.
        val team = day?.team.orEmpty()
        // Chips appear only when the day lists more than one team member; otherwise a spacer keeps
        // the same gap above the list.
        if (team.size > 1) {
            Row(
                modifier = Modifier.fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = MFA.pad, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                Chip("Everyone", selected = staffId == 0) { staffId = 0 }
                team.forEach { s -> Chip(s.name, selected = staffId == s.id) { staffId = s.id } }
            }
        } else {
            Spacer(Modifier.height(8.dp))
        }

        when {
            // The spinner shows only before any day has loaded; during later reloads the old day
            // stays visible.
            loading && day == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(modifier = Modifier.size(22.dp), color = MFA.brand, strokeWidth = 2.dp)
            }
            // Retry repeats the day request for the current date and staffId, setting and clearing
            // loading and error the same way load does.
            error != null && day == null -> ErrorState(error!!) {
                scope.launch {
                    loading = true; error = null
                    runCatching { Api.calendarDay(date, staffId) }
                        .onSuccess { day = it }
                        .onFailure { error = "Couldn't load this day." }
                    loading = false
                }
            }
            else -> day?.let { d ->
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = MFA.pad, end = MFA.pad, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    item {
                        // With a count of 3, 1 pending and a party size of 0, this reads "3 on the
                        // books  ·  1 awaiting confirmation"; the count is always shown, even when
                        // it is 0.
                        val bits = buildList {
                            add("${d.summary.count} on the books")
                            if (d.summary.pending > 0) add("${d.summary.pending} awaiting confirmation")
                            if (d.summary.partySize > 0) add("party ${d.summary.partySize}")
                        }
                        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(bits.joinToString("  ·  "), color = MFA.inkMuted, fontSize = 12.sp)
                        }
                    }
                    if (d.blocks.isNotEmpty()) {
                        item {
                            // Full-day + recurring blocks (one-offs are picked up by the timed bands).
                            val displayBlocks = d.blocks.filter {
                                // When the day has no bands, every block is listed; otherwise only
                                // full-day and recurring blocks are listed here.
                                d.bands.isEmpty() || it.allDay || it.recurring
                            }
                            Column(
                                Modifier.fillMaxWidth().padding(MFA.pad),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                Text("BLOCKED", color = MFA.inkMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                displayBlocks.forEach { b ->
                                    val staffName = d.team.firstOrNull { it.id == b.staffId }?.name
                                    // A null or 0 staffId reads "everyone"; a nonzero id not found
                                    // in the team falls back to "staff".
                                    val who = b.staffId?.let { if (it != 0) staffName ?: "staff" else "everyone" } ?: "everyone"
                                    val range = if (b.allDay) "day off" else "${b.from}–${b.to}"
                                    val kind = when {
                                        b.recurring -> "weekly"
                                        // Non-recurring blocks with a negative id are labelled
                                        // "rota" when tied to a staff member and "holiday"
                                        // otherwise; positive ids get no kind label.
                                        b.id < 0 -> {
                                            val s = b.staffId
                                            if (s != null && s != 0) "rota" else "holiday"
                                        }
                                        else -> null
                                    }
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    ) {
                                        Text(
                                            "$who · $range" + (kind?.let { " · $it" } ?: "") + (b.title.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""),
                                            color = MFA.warn, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                                        )
                                        // Unblock is offered for saved blocks only.
                                        if (canBook && b.id > 0 && b.staffId != 0) {
                                            // Tapping only stores the block; nothing is deleted
                                            // until the dialog below is confirmed.
                                            Text("Unblock", color = MFA.brand, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                                                modifier = Modifier.clickable { confirmUnblock = b }.padding(vertical = 4.dp))
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // With no bookings, a closed day shows its reason, or a default sentence when
                    // the reason is null.
                    if (d.bookings.isEmpty()) {
                        item {
                            Column(Modifier.fillMaxWidth().padding(40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                if (d.closed) {
                                    Text(d.closedReason ?: "The studio is closed.", color = MFA.warn, fontSize = 14.sp, textAlign = TextAlign.Center)
                                } else {
                                    Text("No bookings this day", color = MFA.inkMuted, fontSize = 14.sp)
                                }
                            }
                        }
                    } else {
                        // Keying rows by booking id keeps each row's state across reloads; Compose
                        // throws if two bookings share an id.
                        items(d.bookings.size, CalendarItemKey({ it.id }, d.bookings), CalendarItemContentType(CalendarItemNullContentType, d.bookings)) { i -> CalendarItemContent(d.bookings) { onOpen(it.id) }(this, i) }
                    }
                }
            }
        }
    }

    // Block-time form.
    if (showBlocking) {
        // The staff list is empty until a day has loaded.
        BlockTimeDialog(date = date, team = day?.team.orEmpty(),
            onDismiss = onBlockingDone) {
            // The trailing lambda runs after the dialog's save; the day is fetched again so the
            // new block appears.
            scope.launch {
                loading = true
                // The dialog is closed before the fetch starts, so it does not wait for the
                // network.
                onBlockingDone()
                runCatching { Api.calendarDay(date, staffId) }
                    .onSuccess { day = it }
                    .onFailure { error = "Couldn't load this day." }
                loading = false
            }
        }
    }

    // Unblock confirm.
    confirmUnblock?.let { b ->
        AlertDialog(
            onDismissRequest = { confirmUnblock = null },
            title = { Text("Remove this block?") },
            confirmButton = {
                TextButton(onClick = {
                    confirmUnblock = null
                    scope.launch {
                        // Read when the coroutine starts; with no signed-in user the worksheet
                        // refresh is skipped but the deletion still goes ahead.
                        val me = session.me
                        // A failure in the delete or the worksheet refresh shows its message; the
                        // day is fetched again either way.
                        runCatching {
                            Api.deleteBlocking(b.id)
                            if (me != null) Worksheet.refresh(me.id, me.role) else Unit
                        }.onFailure { session.banner = it.message }
                        loading = true; runCatching { Api.calendarDay(date, staffId) }.onSuccess { day = it }; loading = false
                    }
                }) { Text("Remove", color = MFA.brand) }
            },
            dismissButton = { TextButton(onClick = { confirmUnblock = null }) { Text("Cancel") } },
            containerColor = MFA.card,
        )
    }
}


// Loads the calendar day, flagging busy while the request runs and keeping the error message on failure.
internal suspend fun calendarPaneLoad(
    date: String,
    busyState: MutableState<Boolean>,
    staffIdState: MutableIntState,
    dayState: MutableState<CalendarDay?>,
    errorState: MutableState<String?>,
) {
    busyState.value = true
    try {
        // The request uses whatever int staffIdState holds at call time. dayState is assigned only
        // on success, so a failed call leaves the previous day shown.
        dayState.value = Api.calendarDay(date, staffIdState.intValue)
        errorState.value = null
    } catch (e: Exception) {
        errorState.value = e.message
    }
    // Reached after both the success and catch paths, so the busy flag always drops once the call
    // returns or throws an Exception.
    busyState.value = false
}

private fun showPreviousDay(onDateChange: (String) -> Unit, date: String) {
    // The shifted date goes back through the callback and is not stored here, so the caller owns
    // the date state.
    onDateChange(shiftIso(date, -1))
}

private fun showNextDay(onDateChange: (String) -> Unit, date: String) {
    onDateChange(shiftIso(date, 1))
}

// Flips the grid view and stores the new choice.
private fun toggleGridView(context: Context, gridState: MutableState<Boolean>) {
    // Negates first and then persists the new value, so the stored preference matches what the UI
    // shows.
    gridState.value = !gridState.value
    BookViewPref.writeGrid(context, gridState.value)
}

private fun reload(
    scope: CoroutineScope,
    date: String,
    busyState: MutableState<Boolean>,
    staffIdState: MutableIntState,
    dayState: MutableState<CalendarDay?>,
    errorState: MutableState<String?>,
) {
    scope.launch { calendarPaneLoad(date, busyState, staffIdState, dayState, errorState) }
}

private fun dismissAndReload(
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    date: String,
    busyState: MutableState<Boolean>,
    staffIdState: MutableIntState,
    dayState: MutableState<CalendarDay?>,
    errorState: MutableState<String?>,
) {
    // Dismiss runs before the launch, so the dialog closes without waiting for the load.
    onDismiss()
    scope.launch { calendarPaneLoad(date, busyState, staffIdState, dayState, errorState) }
}

@Composable
internal fun StepButton(label: String, onClick: () -> Unit) {
    // Clip comes before background and clickable, so both the fill and the ripple stay inside the
    // circle.
    Text(
        text = label,
        modifier = Modifier
            .clip(CircleShape)
            .background(MFA.card)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 2.dp),
        color = MFA.brand,
        fontSize = 22.sp,
        fontWeight = FontWeight.Light,
    )
}

@Composable
private fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    // A selected chip gets the brand fill with white semibold text; an unselected one gets the
    // card fill with ink2 text.
    Text(
        text = label,
        modifier = Modifier
            .clip(CircleShape)
            .background(if (selected) MFA.brand else MFA.card)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        color = if (selected) Color.White else MFA.ink2,
        fontSize = 13.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
    )
}

/**
 * The whole card forwards taps to onClick, and the row keeps no state, reading only fields of
 * entry.
 */
@Composable
internal fun EntryRow(entry: CalendarEntry, onClick: () -> Unit) {
    MfaCard(modifier = Modifier.clickable(onClick = onClick)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            // A fixed 52dp width keeps the time column the same width on every stacked row.
            Column(modifier = Modifier.width(52.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(entry.time, color = MFA.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // Duration is shown as minutes with an m suffix, so 90 becomes "90m".
                Text("${entry.minutes}m", color = MFA.ink2, fontSize = 10.sp)
            }
            Spacer(Modifier.width(10.dp))
            // Coloured side bar: red when the slot is double-booked
            Box(
                Modifier
                    .width(3.dp)
                    .height(46.dp)
                    .clip(CircleShape)
                    .background(if (entry.conflict) MFA.danger else MFA.brand),
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the details whatever width the fixed columns and badge leave,
            // keeping StatusBadge at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(entry.customer, color = MFA.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(entry.service, color = MFA.ink2, fontSize = 12.sp)
                // An empty staff name hides the line instead of showing a bare "with".
                if (entry.staffName.isNotEmpty()) {
                    Text("with ${entry.staffName}", color = MFA.ink2, fontSize = 11.sp)
                }
                if (entry.conflict) {
                    Text("Double-booked", color = MFA.danger, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                }
                // depositDue wins: when it is true the paid note never shows, even if depositPaid
                // is also true, and with both false no deposit line appears.
                if (entry.depositDue) {
                    Text("Deposit unpaid — slot not secured", color = MFA.danger, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                } else if (entry.depositPaid) {
                    Text("Deposit paid", color = MFA.ok, fontSize = 11.sp)
                }
            }
            StatusBadge(entry.status)
        }
    }
}

/**
 * Calendar data calls: bookings per day and month, blocked times,
 * booking meta and the online-booking policy.
 */
object CalendarApi {

    /** Day detail (fetch_calendar_day): {hours, staff, days[]}. */
    suspend fun fetchDay(shopId: String?, date: String): CalendarDay =
        Api.function(
            "fetch_calendar_day",
            """{"p_shop_id":"${NotifLinkStore.uuidEsc(shopId)}","p_date":"${NotifLinkStore.uuidEsc(date)}"}""",
        ) { CalendarDay.from(JSONObject(it.toString())) }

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
        return Api.function("fetch_calendar_month", body) { el ->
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
    ) = Api.rpc("rpc_block_time") {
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
        Api.rpc("rpc_remove_block") { put("p_id", id) }

    /** Calendar-tab eligibility and public booking URL (fetch_booking_meta). */
    suspend fun fetchMeta(shopId: String?, shopName: String): CalendarMeta =
        Api.function(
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
        val meta = Api.function(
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
                role = null,
            )
        } ?: emptyList()
    }

    // --- Online-booking policy ---

    /** fetch_booking_policy: {buffer_minutes, min_notice_hours,
     *  max_advance_days, blocks[{id,weekday,from_time,to_time,reason}]}. */
    suspend fun fetchPolicy(shopId: String?): BookingPolicy =
        Api.function(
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
        Api.rpc("rpc_set_booking_policy") {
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
        Api.rpc("rpc_add_recurring_block") {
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
        Api.rpc("rpc_remove_recurring_block") {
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

// Helpers that build and shift ISO (yyyy-MM-dd) date strings.

fun isoToday(): String = isoOf(Calendar.getInstance())

// Returns the date `days` away from `iso`; a string that isn't three dash-separated parts comes back unchanged.
fun shiftIso(iso: String, days: Int): String {
    // Non-numeric parts become 0 instead of failing.
    val parts = iso.split("-").map { it.toIntOrNull() ?: 0 }
    val c = Calendar.getInstance()
    if (parts.size == 3) {
        c.set(parts[0], parts[1] - 1, parts[2])
        // Calendar carries overflow across months and years, e.g. 2024-12-31 plus 1 gives
        // 2025-01-01.
        c.add(Calendar.DAY_OF_MONTH, days)
        return isoOf(c)
    }
    return iso
}

/**
 * Calendar months are zero-based, so +1 here undoes the -1 applied when parsing.
 */
private fun isoOf(c: Calendar): String =
    "%04d-%02d-%02d".format(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))

// Month names for the grid header.
private val MONTHS = listOf("January","February","March","April","May","June",
    "July","August","September","October","November","December")

/**
 * Zero-pads each part, so year 2024, month 3, day 7 gives "2024-03-07", the same form the grid
 * compares against selected and today.
 */
private fun monthGridIso(ym: List<Int>, d: Int) =
    "%04d-%02d-%02d".format(ym[0], ym[1], d)

private fun monthGridPrevPick(onPick: (String) -> Unit, ym: List<Int>) {
    // January rolls back into December of the previous year, e.g. 2024-01 picks "2023-12-01".
    val prev = if (ym[1] == 1) ym[0] - 1 else ym[0]
    val mo = if (ym[1] == 1) 12 else ym[1] - 1
    onPick(monthGridIso(listOf(prev, mo), 1))
}

private fun monthGridNextPick(onPick: (String) -> Unit, ym: List<Int>) {
    // December rolls forward into January of the next year, e.g. 2024-12 picks "2025-01-01".
    val next = if (ym[1] == 12) ym[0] + 1 else ym[0]
    val mo = if (ym[1] == 12) 1 else ym[1] + 1
    onPick(monthGridIso(listOf(next, mo), 1))
}

/** Month grid: prev/next month header, weekday header in the locale's week
 *  order, cells numbered with their per-day count, selected day inverted,
 *  today outlined. Tapping a cell picks that day. */
@Composable
fun MonthGrid(
    selected: String,
    onPick: (String) -> Unit,
    count: (String) -> Int,
    hasWarning: (String) -> Boolean = { false },
    /** Day-of-week indices (0=Sun..6=Sat) that get a faint background highlight. */
    highlightedDays: Set<Int> = emptySet()
) {
    // Parts that are not numbers become 0 rather than throwing.
    val ym = selected.split("-").map { it.toIntOrNull() ?: 0 }
    // Without exactly three parts, or with a month outside 1..12, the grid draws nothing.
    if (ym.size != 3 || ym[1] !in 1..12) return
    val cal = Calendar.getInstance()
    // Calendar months are 0-based, hence the minus one; the day is set to the 1st at midnight.
    cal.set(ym[0], ym[1] - 1, 1, 0, 0, 0)
    // Offset of the 1st of the month from the locale's first day of week.
    val firstDow = (cal.get(Calendar.DAY_OF_WEEK) - cal.firstDayOfWeek + 7) % 7
    // Actual length of the shown month, e.g. 29 for February 2024.
    val daysIn = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
    val today = isoToday()
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(MFA.radius))
            .background(MFA.card).border(1.dp, MFA.line,
                RoundedCornerShape(MFA.radius)).padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Picks the 1st of the previous month, which moves the grid because the shown month
            // follows selected.
            Text("‹", Modifier.clip(CircleShape).clickable { monthGridPrevPick(onPick, ym) }
                .padding(horizontal = 12.dp), color = MFA.brand, fontSize = 20.sp)
            Text("${MONTHS[ym[1] - 1]} ${ym[0]}", Modifier.weight(1f),
                color = MFA.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center)
            Text("›", Modifier.clip(CircleShape).clickable { monthGridNextPick(onPick, ym) }
                .padding(horizontal = 12.dp), color = MFA.brand, fontSize = 20.sp)
        }
        // shortWeekdays is indexed by the Calendar day constants 1..7, so index 0 is never used
        // here.
        val wdNames = java.text.DateFormatSymbols.getInstance().shortWeekdays
        Row(verticalAlignment = Alignment.Top) {
            for (i in 0 until 7) {
                // Rotate shortWeekdays so the first column is the locale's
                // first day of week — index 1 is Calendar.SUNDAY.
                val name = wdNames[((cal.firstDayOfWeek - 1) + i) % 7 + 1]
                // Only the first letter of each weekday name is shown.
                Text(name.take(1), Modifier.weight(1f),
                    color = MFA.inkMuted, fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            }
        }
        // Leading blank cells plus the month's days, e.g. 6 blanks + 31 days = 37 cells.
        val cells = firstDow + daysIn
        // Rounds up to whole weeks: 37 cells gives (37 + 6) / 7 = 6 rows.
        val rows = (cells + 6) / 7
        // d counts cells across all rows; subtracting firstDow turns a cell into a day number, and
        // values outside 1..daysIn become blank spacers.
        var d = 0
        for (r in 0 until rows) Row(horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.Top) {
            for (c in 0 until 7) {
                d++; val day = d - firstDow
                if (day in 1..daysIn) {
                    val iso = monthGridIso(ym, day)
                    val n = count(iso)
                    val isSel = iso == selected
                    val isToday = iso == today
                    // Turns the cell's column into a 0=Sun..6=Sat index. With a Monday-first
                    // locale, where firstDow is 6, day 1 gives (1 + 6) % 7 = 0, a Sunday.
                    val weekdayIdx = (cal.firstDayOfWeek - 1 + (firstDow + day - 1) % 7) % 7
                    val isHighlighted = highlightedDays.contains(weekdayIdx)
                    // Selection wins over the weekday highlight. The today outline is drawn only
                    // when that day is not selected.
                    Column(
                        Modifier.weight(1f).height(38.dp).clip(RoundedCornerShape(8.dp))
                            .background(if (isSel) MFA.ink
                                else if (isHighlighted) MFA.bg else MFA.card)
                            .border(if (isToday && !isSel) 1.5.dp else 0.dp,
                                if (isToday && !isSel) MFA.brand else MFA.card,
                                RoundedCornerShape(8.dp))
                            .clickable { onPick(iso) },
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text("$day", color = if (isSel) Color.White else
                            if (isHighlighted) MFA.inkMuted else MFA.ink,
                            fontSize = 13.sp,
                            fontWeight = if (isSel || isToday) FontWeight.SemiBold else FontWeight.Normal)
                        // A count appears only when positive. It stays white on the selected cell
                        // and otherwise takes the warning colour when hasWarning is true.
                        if (n > 0) Text("$n", color = if (isSel) Color.White else
                            if (hasWarning(iso)) MFA.warn else MFA.brand,
                            fontSize = 9.sp, fontWeight = FontWeight.SemiBold)
                    }
                } else Spacer(Modifier.weight(1f).height(38.dp))
            }
        }
    }
}
