/*
 * The team's Appointments tab: the day calendar (CalendarPane, with its month grid and "Block
 * time") or the appointment list with its filter, switched by the Day / List chips and remembered
 * in BookViewPref. A list row's buttons confirm, complete or cancel the booking; a booking of
 * either view opens its detail, and "New booking" opens the form on the day the calendar shows.
 * The list's load, working, opened and day-token helpers sit here beside addAppointmentItems,
 * which AppointmentListContent runs as the list's content.
 */
package com.draledex.app

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The Appointments list's filter, a status ("" for any) and "upcoming" or "past", with the states
 * that its load fills; the rows hand them on to their status actions, which reload the list.
 */
class CalendarFilter(
    val status: MutableState<String>,
    val scope: MutableState<String>,
    val loading: MutableState<Boolean>,
    val error: MutableState<String?>,
    val bookings: MutableState<List<Booking>?>,
)

// The filter's status chips: label to status, "" for any.
private val STATUS_CHIPS = listOf("All" to "", "Pending" to "pending", "Confirmed" to "confirmed", "Completed" to "completed", "Cancelled" to "cancelled")

/** The team's Appointments tab: the day calendar or the filtered list. */
@Composable
fun AppointmentsScreen(session: SessionViewModel) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val canBook = session.me?.isOwner == true || session.me?.isReception == true
    var dayView by remember { mutableStateOf(BookViewPref.day(ctx)) }
    // The calendar's day survives recreation; blocking and creating open the dialog and the form.
    var date by rememberSaveable { mutableStateOf(isoToday()) }
    var blocking by remember { mutableStateOf(false) }
    var creating by remember { mutableStateOf(false) }
    val opened = remember { mutableStateOf<Booking?>(null) }
    val working = remember { mutableStateOf<Int?>(null) }
    // Bumped after a status change or a new booking, so the calendar reloads too.
    val dayToken = remember { mutableIntStateOf(0) }
    val query = remember { mutableStateOf("") }
    val filter = remember {
        mutableStateOf<CalendarFilter?>(CalendarFilter(mutableStateOf(""), mutableStateOf("upcoming"), mutableStateOf(true), mutableStateOf(null), mutableStateOf(null)))
    }
    val f = filter.value!!
    // The list's selection and confirm states that addAppointmentItems takes; this tab has neither.
    val selected = remember { mutableStateOf(emptySet<Long>()) }
    val dialogOpen = remember { mutableStateOf(false) }
    val pending = remember { mutableStateOf<Booking?>(null) }

    opened.value?.let {
        // The owner and reception change, delete and charge; the list and the calendar load again on the way back, the badge after a delete.
        AppointmentDetailScreen(it, forShop = true, canCharge = canBook, canEdit = canBook, onBack = { opened.value = null }, onDeleted = { session.refresh() })
        return
    }
    if (creating) {
        NewBookingScreen(date, onBack = { creating = false }, onCreated = {
            creating = false
            appointmentsScreenSetDayToken(dayToken, appointmentsScreenDayToken(dayToken) + 1)
            scope.launch(block = AppointmentsReloader(f.loading, f.error, f.status, f.scope, f.bookings))
        })
        return
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = MFA.pad, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            TradeChip("Day", dayView) { dayView = true; BookViewPref.write(ctx, true) }
            TradeChip("List", !dayView) { dayView = false; BookViewPref.write(ctx, false) }
            if (canBook && dayView) TradeChip("Block time", false) { blocking = true }
            if (canBook) TradeChip("New booking", false) { creating = true }
        }
        if (dayView) {
            CalendarPane(
                session, date, { date = it }, reloadKey = dayToken.intValue, showBlocking = blocking,
                onBlockingDone = { blocking = false }, onOpen = { id -> appointmentsScreenSetOpened(opened, Booking(id)) },
            )
            return@Column
        }
        // The list loads again whenever its filter changes or the list view comes back.
        LaunchedEffect(f.status.value, f.scope.value) {
            AppointmentsLoader(f.loading, f.error, f.status, f.scope, f.bookings)(this)
        }
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = MFA.pad), horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            listOf("Upcoming" to "upcoming", "Past" to "past").forEach { (label, s) -> TradeChip(label, f.scope.value == s) { f.scope.value = s } }
            STATUS_CHIPS.forEach { (label, s) -> TradeChip(label, f.status.value == s) { f.status.value = s } }
        }
        Box(Modifier.padding(horizontal = MFA.pad, vertical = 8.dp)) {
            Field("Search", query.value, { query.value = it }, placeholder = "Client or service")
        }
        when {
            f.loading.value && f.bookings.value == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(modifier = Modifier.size(22.dp), color = MFA.brand, strokeWidth = 2.dp)
            }
            f.error.value != null -> ErrorState(f.error.value!!) {
                scope.launch(block = AppointmentsReloader(f.loading, f.error, f.status, f.scope, f.bookings))
            }
            f.bookings.value.isNullOrEmpty() -> EmptyState("No appointments", "Nothing matches this filter.")
            else -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = MFA.pad, end = MFA.pad, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                content = AppointmentListContent(opened, selected, true, false, scope, filter, query, session, working, dialogOpen, pending, dayToken),
            )
        }
    }
}

/**
 * Adds the list's rows to [target]: the bookings that [filter] loaded whose client or service holds
 * [query], each opening into [opened], with Confirm and Cancel for owner and reception and Complete
 * for the whole team. [selected], [showAll], [compact], [dialogOpen] and [pending] are taken as
 * the list's caller hands them on; nothing here reads them.
 */
fun addAppointmentItems(
    opened: MutableState<Booking?>,
    selected: MutableState<Set<Long>>,
    showAll: Boolean,
    compact: Boolean,
    scope: CoroutineScope,
    filter: MutableState<CalendarFilter?>,
    query: MutableState<String>,
    model: SessionViewModel,
    working: MutableState<Int?>,
    dialogOpen: MutableState<Boolean>,
    pending: MutableState<Booking?>,
    dayToken: MutableIntState,
    target: LazyListScope,
) {
    val f = filter.value ?: return
    val q = query.value.trim()
    val items = f.bookings.value.orEmpty().filter { b -> q.isEmpty() || listOfNotNull(b.customerName, b.service).any { it.contains(q, ignoreCase = true) } }
    val me = model.me
    target.items(
        items.size,
        AppointmentsItemKey({ (it as Booking).id }, items),
        AppointmentsItemContentType(AppointmentsItemNullContentType, items),
    ) { i ->
        AppointmentsBookingItem(
            items, opened, me?.isOwner == true || me?.isReception == true, me?.isTeam == true, scope,
            f.status, f.scope, model, working, f.loading, f.error, f.bookings, dayToken,
        )(this, i)
    }
}

/**
 * A row's status button: a tap moves [b] to [to] through SetBookingStatusAction.
 * All buttons wait while any status change runs.
 */
@Composable
internal fun action(
    b: Booking,
    scope: CoroutineScope,
    status: MutableState<String>,
    scopeSel: MutableState<String>,
    session: SessionViewModel,
    working: MutableState<Int?>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    bookings: MutableState<List<Booking>?>,
    dayToken: MutableIntState,
    label: String,
    color: Color,
    to: String,
) {
    val busy = working.value != null
    Text(
        label, color = if (busy) MFA.inkMuted else color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clip(CircleShape).border(1.dp, color, CircleShape)
            .clickable(enabled = !busy) {
                scope.launch(block = SetBookingStatusAction(b, to, session, working, loading, error, status, scopeSel, bookings, dayToken))
            }
            .padding(horizontal = 14.dp, vertical = 7.dp),
    )
}

/** Loads the list for the filter's [status] and [scopeSel] into [bookings]; a failure goes to [error]. */
internal suspend fun appointmentsScreenLoad(
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<String>,
    scopeSel: MutableState<String>,
    bookings: MutableState<List<Booking>?>,
) {
    loading.value = true
    try {
        bookings.value = Api.appointments(status.value, scopeSel.value)
        error.value = null
    } catch (e: Exception) {
        error.value = e.message ?: "Couldn't load the appointments."
    }
    loading.value = false
}

/** Marks the booking whose status change runs; null when none does. */
internal fun appointmentsScreenSetWorking(working: MutableState<Int?>, id: Int?) { working.value = id }

internal fun appointmentsScreenSetOpened(opened: MutableState<Booking?>, b: Booking) { opened.value = b }

internal fun appointmentsScreenDayToken(t: MutableIntState): Int = t.intValue

internal fun appointmentsScreenSetDayToken(t: MutableIntState, v: Int) { t.intValue = v }
