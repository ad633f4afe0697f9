/*
 * Shows one day of the studio calendar: a header for moving between days, an optional month grid,
 * staff filter chips, and a list holding a day summary, blocked times and bookings. The caller
 * owns the selected date and is told of changes through onDate, so every date change comes back in
 * as a new date and recomposes this pane. Two effects watch the date, the selected staff and
 * reloadKey, fetching the day and the month separately from Api. The block-time dialog and the
 * unblock confirmation both end by fetching the day again so the list shows the change.
 */
package com.draledex.app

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Month names in calendar order, index 0 being January.
 */
private val MONTHS = listOf(
    "January", "February", "March", "April", "May", "June",
    "July", "August", "September", "October", "November", "December",
)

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
            // DateMath.addDays returns the new date string, and the caller feeds it back in as
            // date, which starts the effects above.
            StepButton("‹") { onDate(DateMath.addDays(date, -1)) }
            Text(
                day?.label ?: date,
                color = MFA.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center, modifier = Modifier.weight(1f),
            )
            // Forward one day, the mirror of the back step.
            StepButton("›") { onDate(DateMath.addDays(date, 1)) }
            Text("Today", color = MFA.brand, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable { onDate(isoToday()) }.padding(6.dp))
            Text(
                if (showGrid) "Hide" else "Month",
                color = MFA.ink2, fontSize = 13.sp,
                modifier = Modifier.clickable {
                    // The flag is flipped first so the value written to the preference is the new
                    // one.
                    showGrid = !showGrid; BookViewPref.setGrid(ctx, showGrid)
                }.padding(6.dp),
            )
        }
        if (showGrid) {
            Spacer(Modifier.height(6.dp))
            Box(modifier = Modifier.padding(horizontal = MFA.pad)) {
            // Until the month has loaded, every day reports a count of 0 and nothing pending.
            MonthGrid(
                date = date, onDate = onDate,
                count = { month?.count(it) ?: 0 },
                pending = { (month?.pending(it) ?: 0) > 0 },
                closedDays = month?.closedDays ?: emptySet(),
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
                Chip("Everyone", on = staffId == 0) { staffId = 0 }
                team.forEach { s -> Chip(s.name, on = staffId == s.id) { staffId = s.id } }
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
                            Text(bits.joinToString("  ·  "), color = MFA.ink3, fontSize = 12.sp)
                        }
                    }
                    if (d.blocks.isNotEmpty()) {
                        item {
                            // Full-day + recurring blocks (one-offs are picked up by the timed bands).
                            val displayBlocks = d.blocks.filter {
                                // When the day has no bands, every block is listed; otherwise only
                                // full-day and recurring blocks are listed here.
                                d.bands.isEmpty() || it.isFullDay || it.isRecurring
                            }
                            Column(
                                Modifier.fillMaxWidth().padding(MFA.pad),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                Text("BLOCKED", color = MFA.ink3, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                displayBlocks.forEach { b ->
                                    val staffName = d.team.firstOrNull { it.id == b.staffId }?.name
                                    // A null or 0 staffId reads "everyone"; a nonzero id not found
                                    // in the team falls back to "staff".
                                    val who = b.staffId?.let { if (it != 0) staffName ?: "staff" else "everyone" } ?: "everyone"
                                    val range = if (b.isFullDay) "day off" else "${b.from}–${b.to}"
                                    val kind = when {
                                        b.isRecurring -> "weekly"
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
                                            "$who · $range" + (kind?.let { " · $it" } ?: "") + (b.reason?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""),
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
                                    Text("No bookings this day", color = MFA.ink3, fontSize = 14.sp)
                                }
                            }
                        }
                    } else {
                        // Keying rows by booking id keeps each row's state across reloads; Compose
                        // throws if two bookings share an id.
                        items(d.bookings, key = { it.id }) { b -> BookingRow(b, onOpen) }
                    }
                }
            }
        }
    }

    // Block-time form.
    if (showBlocking) {
        // The staff list is empty until a day has loaded.
        BlockTimeDialog(date = date, staff = day?.team.orEmpty(),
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
    confirmUnblock?.let { blk ->
        AlertDialog(
            onDismissRequest = { confirmUnblock = null },
            title = { Text("Remove this block?") },
            confirmButton = {
                TextButton(onClick = {
                    val b = blk; confirmUnblock = null
                    scope.launch {
                        // Read when the coroutine starts; with no signed-in user the worksheet
                        // refresh is skipped but the deletion still goes ahead.
                        val me = session.me
                        // The day is fetched again only if both the delete and the worksheet
                        // refresh succeed; a failure in either leaves the list unchanged and shows
                        // no message.
                        runCatching {
                            Api.deleteBlocking(b.id)
                            if (me != null) Worksheet.refresh(me.id, me.role) else Unit
                        }.onSuccess { loading = true; runCatching { Api.calendarDay(date, staffId) }.onSuccess { day = it }; loading = false }
                    }
                }) { Text("Remove", color = MFA.brand) }
            },
            dismissButton = { TextButton(onClick = { confirmUnblock = null }) { Text("Cancel") } },
            containerColor = MFA.card,
        )
    }
}

/**
 * A text arrow used as a button; the padding widens the area that takes taps.
 */
@Composable
private fun StepButton(label: String, onClick: () -> Unit) {
    Text(
        label, color = MFA.ink2, fontSize = 18.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.clickable { onClick() }.padding(horizontal = 10.dp, vertical = 6.dp),
    )
}
